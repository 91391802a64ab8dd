package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: its children are pages one width wide, side by side, and one page shows at
 * a time. A horizontal swipe (or a fling) moves to the neighbouring page unless all touch paging
 * is blocked; the ScrollListener hears each page change. Every gesture is also reported whole to
 * the TouchMovedListener (distance and velocity from the finger down to the finger up), which
 * the guide uses for its vertical step swipes.
 */
public class ScrollLayout extends ViewGroup {

	public interface ScrollListener {
		void changed(int which);
	}

	public interface TouchMovedListener {
		void moved(float dX, float dY, float vX, float vY);
	}

	/** Fling speed in dp per second from which a swipe turns the page whatever its length. */
	private static final int SNAP_VELOCITY_DP = 400;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private int mSnapVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;
	private boolean mBlockAllTouchEvent;
	private ScrollListener mScrollListener;
	private TouchMovedListener mTouchMovedListener;
	private View.OnTouchListener mLayoutTouchListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Dp to pixels: 400 dp/s at density 2 is 800 px/s.
		mSnapVelocity = (int) (SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	/** While set, touches never move the pages (they still reach the children and listeners). */
	public void setBlockAllTouchEventFlag(boolean block) {
		mBlockAllTouchEvent = block;
	}

	public void setScrollListener(ScrollListener listener) {
		mScrollListener = listener;
	}

	public void setOnTouchMovedListener(TouchMovedListener listener) {
		mTouchMovedListener = listener;
	}

	/** Sees every touch on the layout first; returning true consumes it. */
	public void setOnLayoutTouchListener(View.OnTouchListener listener) {
		mLayoutTouchListener = listener;
	}

	/** Replaces the page at index with view. */
	public void resetView(int index, View view, ViewGroup.LayoutParams params) {
		if (index >= 0 && index < getChildCount()) {
			removeViewAt(index);
			addView(view, index, params);
		}
	}

	/** Shows the page at once, without scrolling to it. */
	public void setToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		mScroller.forceFinished(true);
		// A page's scroll offset is its index times the width: page 2 at width 480 is 960.
		scrollTo(whichScreen * getWidth(), 0);
		setCurScreen(whichScreen);
	}

	/** Scrolls to the page. */
	public void snapToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		snapToWidthPosition(whichScreen, whichScreen * getWidth());
	}

	/**
	 * Scrolls to page screen, whose left edge the caller gives as x (callers that know the page
	 * width before the layout has been measured).
	 */
	public void snapToWidthPosition(int screen, int x) {
		screen = clamp(screen);
		int dx = x - getScrollX();
		// 2 ms per pixel, capped at 600 ms: 240 px takes 480 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
		// The current page changes when the scroll starts, so the listener hears it before the
		// animation ends.
		setCurScreen(screen);
		invalidate();
	}

	private int clamp(int screen) {
		// With no children this gives 0.
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}

	private void setCurScreen(int screen) {
		if (screen < 0) {
			screen = 0;
		}
		boolean changed = screen != mCurScreen;
		mCurScreen = screen;
		if (changed && mScrollListener != null) {
			mScrollListener.changed(screen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Every page is measured exactly to the layout's own size.
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans i to i+1 widths, which matches the scroll offsets used above.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A layout pass, e.g. after a resize, re-aligns to the current page, but only when no
		// animated scroll would be cut short.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps frames coming until the scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An event this listener consumes is not tracked, does not page, and reaches no child.
		if (mLayoutTouchListener != null && mLayoutTouchListener.onTouch(this, ev)) {
			return true;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded here because dispatchTouchEvent sees every event, while the intercept and
			// touch handlers see only some.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastX = mDownX;
			mDragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float vX = mVelocityTracker.getXVelocity();
			float vY = mVelocityTracker.getYVelocity();
			// Reported only for a finished gesture, not a cancelled one; distances are measured
			// from the finger down.
			if (mTouchMovedListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
				mTouchMovedListener.moved(ev.getX() - mDownX, ev.getY() - mDownY, vX, vY);
			}
			if (mDragging) {
				// A positive vX means the finger moved right, which brings in the previous page.
				if (vX > mSnapVelocity && mCurScreen > 0) {
					snapToScreen(mCurScreen - 1);
				} else if (vX < -mSnapVelocity && mCurScreen < getChildCount() - 1) {
					snapToScreen(mCurScreen + 1);
				} else {
					// Otherwise the nearest page: scroll 700 at width 480 gives (700 + 240) / 480
					// = 1. The minimum of 1 avoids dividing by zero before layout.
					int width = Math.max(getWidth(), 1);
					snapToScreen((getScrollX() + width / 2) / width);
				}
			}
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Children still get the up or cancel event, so their pressed states end.
			super.dispatchTouchEvent(ev);
			return true;
		}
		super.dispatchTouchEvent(ev);
		// Returning true keeps the rest of the gesture coming to this layout even when no child
		// takes it.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While blocked, nothing is intercepted and the children get every event.
		if (mBlockAllTouchEvent) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			// Intercepts only a move past the touch slop that is more horizontal than vertical, so
			// vertical swipes stay with the children.
			if (dx > mTouchSlop && dx > dy) {
				mDragging = true;
			}
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mBlockAllTouchEvent) {
			// While blocked, the event is consumed without moving the pages.
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// Moving the finger left gives a positive deltaX, which scrolls toward later
				// pages; the result is clamped between the first and last page.
				int deltaX = (int) (mLastX - ev.getX());
				int maxX = (getChildCount() - 1) * getWidth();
				int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
				scrollTo(newX, 0);
			}
			mLastX = ev.getX();
		}
		return true;
	}
}
