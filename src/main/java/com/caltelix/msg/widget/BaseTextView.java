package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caltelix.msg.ui.MessageUtils;

/**
 * A TextView whose XML text is set again through MessageUtils.resetTextViewText.
 */
public class BaseTextView extends TextView {
	public BaseTextView(Context context) {
		super(context);
	}

	public BaseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Re-applies the XML text through the app's language resources, with the platform text
		// view style as the default style.
		MessageUtils.resetTextViewText(context, attrs, android.R.attr.textViewStyle, this);
	}

	public BaseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Same as above, but with the caller's default style.
		MessageUtils.resetTextViewText(context, attrs, defStyle, this);
	}
}
