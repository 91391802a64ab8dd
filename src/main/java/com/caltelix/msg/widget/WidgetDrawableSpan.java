/*
 * Renders a view as an image inside text. The view is wrapped in a FrameLayout, which is measured
 * and laid out at its natural size each time a drawable is requested, and the frame's drawing
 * cache becomes the drawable. getSize then reshapes the line metrics so the image sits two thirds
 * above and one third below the baseline.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A {@link DynamicDrawableSpan} that draws a {@link View}.
 */
public class WidgetDrawableSpan extends DynamicDrawableSpan {
    private static final int MESEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    private final FrameLayout mFrame;
    private final Context mContext;
    private final Resources mResource;

    public WidgetDrawableSpan(final Context context, final View view) {
        mContext = context;
        mResource = mContext.getResources();
        mFrame = new FrameLayout(context);
        if (view != null) {
            mFrame.addView(view);
        }
        mFrame.setDrawingCacheEnabled(true);
    }

    @Override
    public Drawable getDrawable() {
        // UNSPECIFIED lets the frame take its content's own size rather than one imposed by the
        // text.
        mFrame.measure(MESEASURE_SPEC, MESEASURE_SPEC);
        final int w = mFrame.getMeasuredWidth();
        final int h = mFrame.getMeasuredHeight();
        mFrame.layout(0, 0, w, h);

        final Bitmap cacheBitmap = mFrame.getDrawingCache();

        final BitmapDrawable drawable = new BitmapDrawable(mResource, cacheBitmap);
        final int iw = drawable.getIntrinsicWidth();
        final int ih = drawable.getIntrinsicHeight();

        drawable.setBounds(0, 0, iw, ih);
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        int size = super.getSize(paint, text, start, end, fm);
        if (fm != null) {
            final int lineHeight = fm.bottom - fm.ascent;
            // For a line height of 30 pixels, ascent becomes -20 and descent 10; top and bottom
            // are set to match, so the line is exactly that tall.
            fm.ascent = -(int) (lineHeight / 3.0 * 2.0);
            fm.descent = (int) (lineHeight / 3.0 * 1.0);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return size;
    }
}
