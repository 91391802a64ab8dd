package com.caltelix.msg.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * The settings menu of the custom-look screens (background, fonts, colours, reset): one row per
 * entry; a click opens the entry's panel.
 */
public class CustomChoiceAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mItems;
    private int mLayout;

    public CustomChoiceAdapter(Context context, String[] items) {
        // The public constructor always uses custom_config_item rows.
        this(context, items, R.layout.custom_config_item);
    }

    /** Rows of the given layout, whose R.id.item shows the entry. */
    protected CustomChoiceAdapter(Context context, String[] items, int layout) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        // Any layout passed in must contain a TextView with id R.id.item, or getView fails.
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; it stays stable only while the items array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and only its text is replaced.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item)).setText(mItems[position]);
        return convertView;
    }
}
