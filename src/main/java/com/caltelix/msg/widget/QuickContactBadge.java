package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The contact photo of the message rows and the popup: the platform badge (an ImageView that opens
 * the contact on a click), so the theme can paint it as any avatar image.
 */
public class QuickContactBadge extends android.widget.QuickContactBadge {

	/**
	 * Only the XML constructor exists, so the badge is created from layouts.
	 */
	public QuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
