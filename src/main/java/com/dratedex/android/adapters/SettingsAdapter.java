/*
 * Renders a settings list in a ListView with four row kinds, chosen by each item's type: header,
 * account title and value, plain option, and an option with a checkbox. getView inflates a new row
 * on every call and ignores the recycled view, then setItemViews fills the views for that type.
 * The checkbox row reads the create-events state from AppManager and passes each toggle to
 * saveAbleToCreateEventsState.
 */
package com.dratedex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dratedex.android.R;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.SettingsItem;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {

    private Context context;

    /**
     * Fetched once in the constructor; only the checkbox rows use it.
     */
    private AppManager appManager;

    private ArrayList<SettingsItem> settings;
    private LayoutInflater inflater;

    public SettingsAdapter(Context context, ArrayList<SettingsItem> settings) {
        this.context = context;
        this.settings = settings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        appManager = AppManager.getInstance(this.context);
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row for the item's type, so a recycled row of another layout is
        // never reused. A type outside the four cases returns convertView unchanged.
        int type = settings.get(position).type;
        switch (type) {
            case SettingsItem.HEADER_TYPE:
                convertView = inflater.inflate(R.layout.settings_header_item, parent, false);
                setItemViews(convertView, position);
                break;
            case SettingsItem.ACCOUNT_TYPE:
                convertView = inflater.inflate(R.layout.settings_account_listview_item, parent, false);
                setItemViews(convertView, position);
                break;
            case SettingsItem.OTHER_TYPE:
                convertView = inflater.inflate(R.layout.settings_other_listview_item, parent, false);
                setItemViews(convertView, position);
                break;
            // Shares the plain option layout; setItemViews reveals its checkbox.
            case SettingsItem.MY_EVENTS_TYPE:
                convertView = inflater.inflate(R.layout.settings_other_listview_item, parent, false);
                setItemViews(convertView, position);
                break;
        }
        return convertView;
    }

    private void setItemViews(View view, int position) {
        SettingsItem setting = settings.get(position);

        int type = setting.type;
        switch (type) {
            case SettingsItem.HEADER_TYPE:
                TextView titleTextView = view.findViewById(R.id.settings_header_textview);
                titleTextView.setText(setting.title);
                break;
            case SettingsItem.ACCOUNT_TYPE:
                TextView accountTitleTextView = view.findViewById(R.id.account_title_textview);
                TextView accountValueTextView = view.findViewById(R.id.account_value_textview);

                accountTitleTextView.setText(setting.title);
                accountValueTextView.setText(setting.text);
                break;
            case SettingsItem.OTHER_TYPE:
                TextView otherTitleTextView = view.findViewById(R.id.other_title_textview);
                otherTitleTextView.setText(setting.title);

                // Only delete items get the decline colour. Rows are inflated new on every call,
                // so other rows never inherit it.
                if (setting.getIsDeleteItem()) {
                    otherTitleTextView.setTextColor(context.getResources().getColor(R.color.colorDecline));
                }
                break;
            case SettingsItem.MY_EVENTS_TYPE:
                TextView otherCheckboxTitleTextView = view.findViewById(R.id.other_title_textview);
                otherCheckboxTitleTextView.setText(setting.title);

                CheckBox checkBox = view.findViewById(R.id.other_checkbox);
                checkBox.setVisibility(View.VISIBLE);
                // The checked state is set before any listener is attached, so the initial value
                // is not saved back through the listener.
                checkBox.setChecked(appManager.isAbleToCreateEventsState());

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Every toggle is passed straight to AppManager; no other code in this
                        // adapter changes the state.
                        appManager.saveAbleToCreateEventsState(isChecked);
                    }
                });
                break;
        }
    }
}
