/*
 * Lists categories in a ListView, each row showing a category's name and a state image that is
 * visible only while the category's state is true. A row is reused when the ListView offers one,
 * and its views are looked up and filled again on every call.
 */
package com.dratedex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratedex.android.R;
import com.dratedex.android.model.CategoryLang;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {

    private ArrayList<CategoryLang> categories;
    private LayoutInflater inflater;

    public FilterAdapter(Context context, ArrayList<CategoryLang> categories) {
        this.categories = categories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.size();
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
        if (convertView == null) {
            // Inflated against parent without attaching, so the layout's own root params take
            // effect.
            convertView = inflater.inflate(R.layout.filter_listview_item, parent, false);
        }

        CategoryLang category = categories.get(position);

        TextView titleTextView = convertView.findViewById(R.id.filter_title_textview);
        titleTextView.setText(category.getName());

        ImageView stateImageView = convertView.findViewById(R.id.filter_state_imageview);
        // INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift
        // between states.
        stateImageView.setVisibility(category.getState() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
