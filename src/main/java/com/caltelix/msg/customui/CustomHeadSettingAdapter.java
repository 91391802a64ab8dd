package com.caltelix.msg.customui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * The avatar-size choices of the custom list screen: one row per choice, with the radio button of
 * the selected row checked. The screen sets a new adapter when the choice changes.
 */
public class CustomHeadSettingAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mItems;
    private int mSelectedIndex;

    public CustomHeadSettingAdapter(Context context, String[] items, int selectedIndex) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mSelectedIndex = selectedIndex;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_head_setting_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item)).setText(mItems[position]);
        ((RadioButton) convertView.findViewById(R.id.button)).setChecked(position == mSelectedIndex);
        return convertView;
    }
}
