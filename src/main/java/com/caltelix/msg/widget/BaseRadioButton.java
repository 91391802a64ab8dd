/*
 * A RadioButton whose attribute-based constructors pass the attributes, a style and this view to
 * MessageUtils.resetTextViewText after construction. The Context-only constructor skips that call.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.caltelix.msg.ui.MessageUtils;

public class BaseRadioButton extends RadioButton{
	public BaseRadioButton(Context context) {
		super(context);
	}
	public BaseRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With no style argument given, the platform radio button style attribute is passed on as
		// the style.
		MessageUtils.resetTextViewText(context, attrs, android.R.attr.radioButtonStyle,this);
	}
	public BaseRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MessageUtils.resetTextViewText(context, attrs, defStyle, this);
	}
}
