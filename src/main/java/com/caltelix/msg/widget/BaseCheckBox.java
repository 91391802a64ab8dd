/*
 * A CheckBox whose constructors that take an attribute set pass those attributes, a style and this
 * view to MessageUtils.resetTextViewText once the superclass is built. The Context-only
 * constructor skips that call.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.caltelix.msg.ui.MessageUtils;

public class BaseCheckBox extends CheckBox {
	public BaseCheckBox(Context context) {
		super(context);
	}

	public BaseCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With no style argument given, the platform checkbox style attribute is passed on as the
		// style.
		MessageUtils.resetTextViewText(context, attrs, android.R.attr.checkboxStyle, this);
	}

	public BaseCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MessageUtils.resetTextViewText(context, attrs, defStyle, this);
	}


}
