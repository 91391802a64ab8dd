/*
 * Extends the slide view contract with methods that place text, image and video in given regions,
 * and reports size changes through a listener.
 */
package com.caltelix.msg.ui;

/**
 * Should be inherited to support resize.
 */
public interface AdaptableSlideViewInterface extends SlideViewInterface {
    void setTextRegion(int top, int left, int width, int height);
    void setImageRegion(int top, int left, int width, int height);
    void setVideoRegion(int top, int left, int width, int height);
    void setOnSizeChangedListener(OnSizeChangedListener listener);

    interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }
}
