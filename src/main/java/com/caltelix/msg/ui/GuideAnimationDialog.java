/*
 * Dialog that plays a guide frame animation once and then closes itself. After a 500 ms delay it
 * restarts the animation and schedules dismissal for when the last frame ends. Back, menu or any
 * touch closes it earlier.
 */
package com.caltelix.msg.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.caltelix.msg.R;

public class GuideAnimationDialog extends Dialog {
    private Handler mHandler = null;
    private AnimationDrawable mAnimDrawable = null;
    /**
     * Sum of all frame durations in ms, e.g. frames of 100, 200 and 300 give 600.
     */
    private int mSumDuration = 0;
    private ImageView mImageView = null;
    
    public GuideAnimationDialog (Context context){
        super(context, R.style.guide_anim_dialog);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_animation);
        // Transparent window background, so only the animation image shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        mHandler = new Handler();
        mImageView = (ImageView) findViewById(R.id.imageview_anim);

        mImageView.setBackgroundResource(R.anim.guide_anim);
        // The animation is read back from the view background it was just set as.
        mAnimDrawable = (AnimationDrawable) mImageView.getBackground();

        for (int i = 0; i < mAnimDrawable.getNumberOfFrames(); i++) {
            mSumDuration += mAnimDrawable.getDuration(i);
        }

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Stopping first lets start replay from the first frame even if the animation is
                // already running.
                mAnimDrawable.stop();
                mAnimDrawable.start();
                // Dismissal is scheduled for the full animation length, counted from this restart.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mAnimDrawable.stop();
                        // Any exception from dismiss is swallowed inside this delayed callback.
                        try {
                            GuideAnimationDialog.this.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }, mSumDuration);
            }
        }, 500);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
            // Back and menu close the dialog; any exception from dismiss is ignored.
            try {
                dismiss();
            } catch (Exception e) {
            }
            
            break;
        }
        // The key is still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch closes the guide.
        try {
            dismiss();
        } catch (Exception e) {
        }
        return super.onTouchEvent(event);
    }
}
