package com.caltelix.msg.customui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.caltelix.msg.R;
import com.caltelix.msg.ui.CustomChoiceAdapter;

/**
 * The avatar-size choices of the custom list screen: one row per choice, with the radio button of
 * the selected row checked. The screen sets a new adapter when the choice changes.
 */
public class CustomHeadSettingAdapter extends CustomChoiceAdapter {

    private int mSelectedIndex;

    public CustomHeadSettingAdapter(Context context, String[] items, int selectedIndex) {
        super(context, items, R.layout.custom_head_setting_item);
        mSelectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        ((RadioButton) convertView.findViewById(R.id.button)).setChecked(position == mSelectedIndex);
        return convertView;
    }
}
