package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root frame of the titled screens: tells its listener when its size changes, e.g. when the
 * soft keyboard opens or closes.
 */
public class ResizeFrameLayout extends FrameLayout {

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mOnResizeListener;

	public ResizeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Also called on the first layout, with oldw and oldh both 0. The listener hears the size
		// after the frame has it.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnResizeListener != null) {
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
