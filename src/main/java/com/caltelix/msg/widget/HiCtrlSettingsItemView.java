/*
 * A settings row that inflates its layout into itself and shows a left label, a right label and a
 * right image. The getters and setters read from or write to those three child views, which are
 * looked up once at construction.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;

public class HiCtrlSettingsItemView extends LinearLayout {

	private TextView mLeftTextView;
	private TextView mRightTextView;
	private ImageView mRightImg;

	public HiCtrlSettingsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);

	}

	public HiCtrlSettingsItemView(Context context) {
		super(context);
		initViews(context, null);

	}

	private void initViews(Context context, AttributeSet attrs) {
		// Passing true for attachToRoot makes the inflated views children of this row. That is why
		// the findViewById lookups below can find them.
		LayoutInflater.from(context).inflate(R.layout.hi_ctrl_settings_item_view, this, true);

		// These lookups return null if the inflated layout lacks the ids, and every later setter
		// would then fail.
		mLeftTextView = (TextView) findViewById(R.id.left_txt);
		mRightTextView = (TextView) findViewById(R.id.right_txt);

		mRightImg = (ImageView) findViewById(R.id.right_img);
	}

	public void setViewEnable(Context context, boolean enable) {
	}

	public void setLeftTextColor(int color) {
		mLeftTextView.setTextColor(color);
	}

	/**
	 * Returns the label as a String, so an empty label gives an empty string.
	 */
	public String getLeftTxt() {
		String txt = mLeftTextView.getText().toString();
		if (txt.equals("")) {
			txt = "";
		}

		return txt;
	}

	public void setLeftText(String text) {
		mLeftTextView.setText(text);
	}

	/**
	 * Returns the right-hand label as a String, the same way as getLeftTxt.
	 */
	public String getRightTxt() {
		String txt = mRightTextView.getText().toString();
		if (txt.equals("")) {
			txt = "";
		}
		return txt;
	}

	public void setRightText(String text) {
		mRightTextView.setText(text);
	}

	public void setRightImg(int res) {
		mRightImg.setImageResource(res);
	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
	 * right image only.
	 */
	public void setRightImgVisisble(int visisble) {
		mRightImg.setVisibility(visisble);
	}
}
