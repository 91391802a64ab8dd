/*
 * A LinearLayout that can draw a zoomed screenshot path instead of its normal content. A caller
 * allocates the bitmap with MTSaveCurrentScreenshot, turns on scale mode with setInScale(true),
 * and sets the zoom with drawPicture. onDraw takes the zoomed path only while the flag is on and a
 * bitmap exists; otherwise it falls back to normal drawing. Turning scale mode off frees the
 * bitmap.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class StaticViewLinearLayout extends LinearLayout { 

	private final static String TAG = "StaticViewLinearLayout";
	
    /**
     * Zoom factor used by the zoomed draw; 1.0 leaves the size unchanged.
     */
    float mMTScreenshotScale = 1.0f;
 	private Bitmap mMTScreenshot = null;
    boolean mMTInScale = false;
    public StaticViewLinearLayout(Context context) {
        super(context);
    }
    
    public StaticViewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Invalidates first, then, if a bitmap exists, renders the view into it shifted back by the
     * scroll offset so that scrolled content lands at the bitmap's origin.
     */
    public void drawPicture(float scaleRate){
        mMTScreenshotScale = scaleRate;

        invalidate();

        if(mMTScreenshot != null)
        {
            int idx = getScrollX();
            int idy = getScrollY();
            Canvas offScreenCanvas = new Canvas(mMTScreenshot);
            offScreenCanvas.translate(-idx, -idy);
            draw(offScreenCanvas);
        }
    }

    public void draw(Canvas canvas){
        super.draw(canvas);
    }

    protected void onDraw(Canvas canvas){

        // A true result means the zoomed path handled the frame, which suppresses the normal
        // content drawing.
        if( !MTDrawZoomedScreenshot(canvas)){
            super.onDraw(canvas);
        }
    }
    
    int getViewHeight() {
        int viewHeight = getHeight();
        if (isHorizontalScrollBarEnabled()) {
            // Excludes the horizontal scrollbar strip so that screenshot bitmaps match the content
            // area.
            viewHeight -= getHorizontalScrollbarHeight();
        }

        return viewHeight;
    }

	private RectF MTGetScaledRectF(){
		
		int width  = getWidth(); 
		int height = getHeight();

		float scaledWidthIncrement = (mMTScreenshotScale-1) * (float) width; 
		float scaledHeightIncrement = (mMTScreenshotScale-1) * (float) height;

		// Grows or shrinks the bounds equally on each side: width 100, height 200 and scale 0.5
		// give increments of -50 and -100, so the rect is (25, 50, 75, 150).
		float newleft = 0.0f - scaledWidthIncrement/2;
		float newtop = 0.0f - scaledHeightIncrement/2;
		float newright = (float)width + scaledWidthIncrement/2;
		float newbottom = (float)height + scaledHeightIncrement/2;

		RectF rectf = new RectF(newleft, newtop, newright, newbottom);
		int sx = getScrollX();
		int sy = getScrollY();
		// Shifted by the scroll so the rect uses the same coordinates the canvas uses while
		// drawing.
		rectf.offset((float)sx, (float)sy);
		return rectf;
	}

	private boolean MTDrawZoomedScreenshot(final Canvas canvas){
		
		boolean ret = true;
		if (mMTInScale == true) {
			if(mMTScreenshot != null){
				
				RectF rect = MTGetScaledRectF();

				// Only a shrink is translated, which centres the smaller content; in the example
				// above the canvas moves by (25, 50) before it is scaled by 0.5.
				if ( mMTScreenshotScale < 1.0f) {
					canvas.translate(rect.left, rect.top);
				}
				canvas.scale(mMTScreenshotScale, mMTScreenshotScale);

				// Releases the existing bitmap and replaces it with a fresh blank one of the
				// view's size, which then becomes the background.
				mMTScreenshot.recycle();
				mMTScreenshot = null;
		        try {
		        	mMTScreenshot = Bitmap.createBitmap(getWidth(),
	    					getViewHeight(), Bitmap.Config.ARGB_8888);
		    		Drawable mBg = new BitmapDrawable(mMTScreenshot);
		    		((BitmapDrawable)mBg).setTargetDensity(mContext.getResources().getDisplayMetrics());
		    		setBackgroundDrawable(mBg);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "create bitmap for screenshot failed", e);
				}
			}
			else {
				ret = false;
			}
		}
		else {
			ret = false;
		}
		return ret;
	}

	public void setInScale(boolean inScale){
		mMTInScale = inScale;
		// Leaving scale mode frees the bitmap at once; entering it keeps any existing bitmap.
		if ( (inScale == false) && (mMTScreenshot != null) ) {
			mMTScreenshot.recycle();
			mMTScreenshot = null;
		}
	}
	
	public void MTSaveCurrentScreenshot(){
		int width = getWidth();
		int height = getViewHeight();
		// An existing bitmap is kept even if the view size has changed since; createBitmap throws
		// IllegalArgumentException for a zero width or height, which leaves the field null.
		if(mMTScreenshot==null) {
			try {
				mMTScreenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "create bitmap for screenshot failed", e);
			}
		}
	}
}
