/*
 * The constructor inflates the popup content from the anchor's context. Each added item appends
 * one inflated view to the tracks container, in call order. Only show measures that content,
 * places it against the anchor's screen position and opens the PopupWindow, so items must be added
 * before show.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.caltelix.msg.R;

/**
 * A small popup of icons or text buttons next to the view that was tapped (theme actions,
 * feedback moods). It opens above the anchor when there is room there, else below it, and closes
 * on a touch outside or when an item's action calls dismiss().
 */
public class QuickAction {

	private static final int ANIM_GROW_FROM_LEFT = 1;
	private static final int ANIM_GROW_FROM_RIGHT = 2;
	private static final int ANIM_GROW_FROM_CENTER = 3;
	/** Left, right or centre, by where the anchor sits on the screen. */
	private static final int ANIM_AUTO = 4;

	private View mAnchor;
	private Context mContext;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRoot;
	private ViewGroup mTrack;
	/**
	 * One of the ANIM_ constants; any other value falls to the centre animations in animationFor.
	 */
	private int mAnimStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mInflater = LayoutInflater.from(mContext);
		mRoot = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mContext);
	}

	public void addActionItem(QuickActionItem item) {
		ImageView view = (ImageView) mInflater.inflate(R.layout.quickaction_item, mTrack, false);
		view.setImageDrawable(item.getIcon());
		view.setOnClickListener(item.getOnClickListener());
		mTrack.addView(view);
	}

	public void addButtonItem(QuickButtonItem item) {
		Button view = (Button) mInflater.inflate(R.layout.quickbutton_item, mTrack, false);
		view.setText(item.getButtonText());
		view.setOnClickListener(item.getOnClickListener());
		mTrack.addView(view);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void show() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
				location[1] + mAnchor.getHeight());

		// Measuring without limits gives the content's natural size, which the position below
		// needs before the window is shown.
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

		// Centres on the anchor, then clamps into the screen. With anchor centre 100 and width 300
		// on a 720-px screen, 100 - 150 = -50, min with 420 keeps -50, and max with 0 gives x = 0.
		int x = Math.max(0, Math.min(anchor.centerX() - width / 2, screenWidth - width));
		// Opens above only when the space over the anchor exceeds the popup's height. With top 500
		// and height 120, y is 380; with top 80, the popup goes at the anchor's bottom instead.
		boolean above = anchor.top > height;
		int y = above ? anchor.top - height : anchor.bottom;

		mWindow.setContentView(mRoot);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets the window see touches outside it and close.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
		mWindow.setFocusable(true);
		// The animation matches the side the popup grows from and whether it opens up or down.
		mWindow.setAnimationStyle(animationFor(anchor.centerX(), screenWidth, above));
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	private int animationFor(int anchorX, int screenWidth, boolean above) {
		int style = mAnimStyle;
		if (style == ANIM_AUTO) {
			// On a 720-px screen the limits are 180 and 540, so an anchor centre at 100 grows from
			// the left, one at 600 from the right, and one between them from the centre.
			if (anchorX < screenWidth / 4) {
				style = ANIM_GROW_FROM_LEFT;
			} else if (anchorX > screenWidth * 3 / 4) {
				style = ANIM_GROW_FROM_RIGHT;
			} else {
				style = ANIM_GROW_FROM_CENTER;
			}
		}
		switch (style) {
		case ANIM_GROW_FROM_LEFT:
			return above ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return above ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		default:
			return above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}

	public void dismiss() {
		// Item click listeners call this to close the popup after acting.
		mWindow.dismiss();
	}
}
