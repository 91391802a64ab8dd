package com.caltelix.msg.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An icon of a QuickAction popup and what a click on it does.
 */
public class QuickActionItem {
	private Drawable mIcon;
	private View.OnClickListener mOnClickListener;

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	/**
	 * Null until set; QuickAction passes it to the icon view as it is.
	 */
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}
}
