package com.caltelix.msg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * The contact pickers' index bar: a column of letters ("#" then A to Z unless android:text gives
 * others). Touching or dragging along it tells the listener the letter under the finger and its
 * index, and shows the letter in the picker's big letter view until the finger lifts. While the
 * search box holds text the bar is off.
 */
public class SlideBar extends View {

	public interface OnClickListener {
		void onClick(char c, int position);
	}

	private static final String DEFAULT_LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private String mLetters = DEFAULT_LETTERS;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTextColor;
	private int mVerticalSpacing;
	private OnClickListener mOnClickListener;
	private TextView mTextView;
	private int mTouchedIndex = -1;

	public SlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideBar);
		float density = context.getResources().getDisplayMetrics().density;
		// With no android:textSize the letters are 11dp, converted to pixels by the screen
		// density.
		mPaint.setTextSize(a.getDimension(R.styleable.SlideBar_android_textSize, 11 * density));
		mTextColor = a.getColor(R.styleable.SlideBar_android_textColor, Color.GRAY);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.SlideBar_android_verticalSpacing, 0);
		String letters = a.getString(R.styleable.SlideBar_android_text);
		// An empty or missing android:text keeps "#" and A to Z.
		if (!TextUtils.isEmpty(letters)) {
			mLetters = letters;
		}
		a.recycle();
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	/** The view that shows the touched letter. */
	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	/**
	 * The bar works only while the search text is empty: with text typed the list is filtered and
	 * the letter positions no longer hold, so the bar is switched off until the text is cleared.
	 */
	public void setSlideBarEnableHasContent(String content, OnClickListener listener) {
		boolean enable = TextUtils.isEmpty(content);
		mOnClickListener = enable ? listener : null;
		setEnabled(enable);
		invalidate();
	}

	/** The letter index at y, within 0..letters-1. */
	private int indexAt(float y) {
		// The letters share the full height evenly. A finger dragged above or below the bar is
		// held to the first or last letter. With 27 letters on a 270 px bar, y = 135 gives 13,
		// "M". Before layout the height is 0, so the code divides by at least 1.
		int index = (int) (y * mLetters.length() / Math.max(getHeight(), 1));
		return Math.max(0, Math.min(index, mLetters.length() - 1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while the bar is off lets the touch go to the views beneath.
		if (!isEnabled() || mOnClickListener == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = indexAt(event.getY());
			// The listener is told only when the finger enters another letter, not on every move
			// within one. mTouchedIndex goes back to -1 on lift, so the next touch reports even
			// the same letter.
			if (index != mTouchedIndex) {
				mTouchedIndex = index;
				char c = mLetters.charAt(index);
				if (mTextView != null) {
					mTextView.setText(String.valueOf(c));
					mTextView.setVisibility(View.VISIBLE);
				}
				mOnClickListener.onClick(c, index);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchedIndex = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.GONE);
			}
			return true;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mLetters.length();
		// Each letter's cell is the height left after the gaps between letters, split evenly. For
		// example, 270 px, 27 letters and no spacing give 10 px.
		float cell = (float) (getHeight() - mVerticalSpacing * (count - 1)) / count;
		mPaint.setColor(mTextColor);
		// setColor also sets the alpha, so the dimming must come after it.
		mPaint.setAlpha(isEnabled() ? 255 : 96);
		float x = getWidth() / 2f;
		for (int i = 0; i < count; i++) {
			float top = i * (cell + mVerticalSpacing);
			// This centres the glyph in its cell. ascent is negative, so subtracting ascent and
			// descent puts the baseline mid-cell.
			canvas.drawText(String.valueOf(mLetters.charAt(i)), x,
					top + (cell - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
		}
	}
}
