/*
 * Row view for one phrase: after inflation it finds its content TextView, and bindView copies the
 * content column of the cursor's current row into it.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.R;

public class PhraseListHeaderView extends RelativeLayout {

	private TextView mContent;

	public PhraseListHeaderView(Context context) {
		super(context);
	}

	public PhraseListHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhraseListHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// bindView needs this lookup, so the view must be inflated from a layout holding the
		// content id.
		mContent = (TextView) findViewById(R.id.content);
	}

	public void bindView(Cursor cursor) {
		String content = cursor.getString(cursor
				.getColumnIndex("content"));
		mContent.setText(content);
	}
	
}
