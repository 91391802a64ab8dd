package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The main screen's pager: page 0 the conversation list, page 1 the folder list, added in that
 * order. A swipe or switchToPage moves between them, and the listener hears the page now shown.
 */
public class SlipView extends ScrollLayout {

	public interface OnViewSlipListener {
		void onViewSlipped(View currentView);

		void onViewSlipped(int viewId);
	}

	private OnViewSlipListener mOnViewSlipListener;

	public SlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener is looked up on every change, so one set later still hears the next switch.
		setScrollListener(new ScrollListener() {
			@Override
			public void changed(int which) {
				// No listener is told when no child sits at that index.
				View current = getChildAt(which);
				if (mOnViewSlipListener != null && current != null) {
					mOnViewSlipListener.onViewSlipped(current);
					// Both callbacks fire on each change, first with the view, then with its id.
					mOnViewSlipListener.onViewSlipped(current.getId());
				}
			}
		});
	}

	public void setOnViewSlipListener(OnViewSlipListener listener) {
		mOnViewSlipListener = listener;
	}

	/**
	 * direction below 0 goes to the previous page, above 0 to the next one; from the first or last
	 * page it stays.
	 */
	public void switchToPage(int direction) {
		// A direction of 0 does nothing.
		if (direction < 0) {
			snapToScreen(getCurScreen() - 1);
		} else if (direction > 0) {
			snapToScreen(getCurScreen() + 1);
		}
	}
}
