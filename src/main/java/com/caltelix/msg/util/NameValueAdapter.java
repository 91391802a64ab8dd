package com.caltelix.msg.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over NameValueItems (font packages, fonts): each row shows the item's name, the
 * selected item carries its value. A null list gives an empty spinner.
 */
public class NameValueAdapter extends ArrayAdapter<NameValueItem> {

	public NameValueAdapter(Context context, List<? extends NameValueItem> items) {
		// The items are copied into a new list, so the adapter's add and remove never touch the
		// caller's list. A null list gives an empty one.
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1,
				items == null ? new ArrayList<NameValueItem>() : new ArrayList<NameValueItem>(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The text the superclass set from toString is replaced with the item's name.
		return setName(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setName(super.getDropDownView(position, convertView, parent), position);
	}

	private View setName(View view, int position) {
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		// Layouts without text1 are returned unchanged.
		if (text != null) {
			text.setText(getItem(position).getName());
		}
		return view;
	}
}
