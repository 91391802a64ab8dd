/*
 * An EditText that takes over the context-menu paste. It reads the clipboard text, runs it through
 * MessageUtils.getSmileText and inserts the result at the cursor itself. Every other menu action
 * goes to the platform, and its attribute-based constructors call MessageUtils.resetTextViewText
 * as the other base widgets do.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.widget.EditText;

import com.caltelix.msg.ui.MessageUtils;

public class BaseEditText extends EditText{
	
	public BaseEditText(Context context) {
		super(context);
	}
	public BaseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		MessageUtils.resetTextViewText(context, attrs, android.R.attr.editTextStyle,this);
	}
	public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MessageUtils.resetTextViewText(context, attrs, defStyle, this);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean result = true;
		// A paste always returns true without calling super, so the platform's own paste never
		// runs.
		if (id == android.R.id.paste) {
			ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clip.getText();
			text = MessageUtils.getSmileText(text);
		
	        // Only the selection start is used, so the text goes in there and any selected range
	        // stays in place.
	        final int start = this.getSelectionStart();
	        requestFocus();
	        this.getText().insert(start, text);
	        // The cursor lands after the converted text. For example, start 3 and a converted
	        // length of 4 put it at 7.
	        this.setSelection(start + text.length());
		} else {
			 result = super.onTextContextMenuItem(id);
		}
        return result;
    }
}
