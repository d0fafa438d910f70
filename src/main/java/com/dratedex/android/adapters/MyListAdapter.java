/*
 * Shows the given events in a ListView, each row with a square image, title, description and
 * price. getView inflates the row layout or takes the holder from the recycled row's tag, and
 * setItemViews fills it. The price comes from priceStr first, then from the numeric price, else it
 * is blank. Titles and descriptions are set as they are, with no language lookup.
 */
package com.dratedex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratedex.android.R;
import com.dratedex.android.components.SquareImageView;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.Event;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class MyListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Overwritten on every getView call; it only carries the current row's holder to setItemViews.
     */
    private ViewHolder holder;
    private ArrayList<Event> myEvents;

    public MyListAdapter(Context context, ArrayList<Event> myEvents) {
        this.context = context;
        this.myEvents = myEvents;
    }

    private static class ViewHolder {
        SquareImageView squareImageView;
        TextView titleTextView;
        TextView descriptionTextView;
        AutofitTextView priceTextView;
    }

    @Override
    public int getCount() {
        return myEvents.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null event gets an empty row when nothing was recycled, else convertView as given.
        Event event = myEvents.get(position);
        if (event != null || convertView == null) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.my_list_listview_item, null);

                holder = new ViewHolder();
                holder.squareImageView = convertView.findViewById(R.id.my_list_item_imageview);
                holder.titleTextView = convertView.findViewById(R.id.my_list_item_title_textview);
                holder.descriptionTextView = convertView.findViewById(R.id.my_list_item_description_textview);
                holder.priceTextView = convertView.findViewById(R.id.my_list_item_price_textview);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (event != null) setItemViews(holder, event);
        }
        return convertView;
    }

    private void setItemViews(ViewHolder holder, Event event) {
        holder.titleTextView.setText(event.title);
        holder.descriptionTextView.setText(event.description);

        // A non-empty priceStr wins. Only the exact string "0" shows the free text; any other
        // value, such as "9.99", gets the currency string in front.
        if (event.priceStr != null && !event.priceStr.isEmpty()) {
            if (event.priceStr.equals("0")) {
                holder.priceTextView.setText(R.string.free);
            } else if (!event.priceStr.equals("0")) {
                holder.priceTextView.setText(String.format("%s%s", context.getString(R.string.currency), event.priceStr));
            } else {
                holder.priceTextView.setText(String.format("%s%s", context.getString(R.string.currency), event.priceStr));
            }
        } else if (event.price != null) {
            // Numeric price: 0 shows free; whole values print with no decimals and others with
            // two, in the default locale. Example: 20.0 gives "20" and 7.5 gives "7.50", each
            // after the currency string.
            if (event.price == 0) {
                holder.priceTextView.setText(context.getString(R.string.free));
            } else {
                if (event.price % 1 == 0) {
                    holder.priceTextView.setText(String.format("%s%.0f", context.getString(R.string.currency), event.price));
                } else {
                    holder.priceTextView.setText(String.format("%s%.2f", context.getString(R.string.currency), event.price));
                }
            }
        } else {
            // Cleared so a recycled row does not keep another event's price.
            holder.priceTextView.setText("");
        }

        Helper.setEventImage(event, holder.squareImageView);
    }
}
