package com.caltelix.msg.widget;

import android.view.View;

/**
 * A text button of a QuickAction popup and what a click on it does.
 */
public class QuickButtonItem {
	private String mButtonText;
	private View.OnClickListener mOnClickListener;

	public void setButtonText(String text) {
		mButtonText = text;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	/**
	 * Null until set; QuickAction passes it to the button as it is.
	 */
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}
}
