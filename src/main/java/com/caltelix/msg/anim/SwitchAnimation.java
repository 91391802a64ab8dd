/*
 * Builds screen-switch animations in five styles. The style comes from a static type that
 * reloadAnimationType reads and that all instances share. A direction getter stores this
 * instance's start and end values, turning percentages of screen size into pixels, and returns the
 * instance for a view to run. The framework then calls initialize, which creates the Camera, and
 * applyTransformation, which dispatches on the same static type. Type 0 or any unknown type uses
 * the outbox style in both places, so the getter and playback agree as long as the type is not
 * reloaded in between.
 */
package com.caltelix.msg.anim;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.caltelix.msg.ui.MessageUtils;

public class SwitchAnimation extends Animation {

    // 1 = simple, 2 = trans, 3 = outbox, 4 = roll, 5 = wave
    private static int mAnimationType = 0;
    private Context mContext = null;

    private Camera mCamera;
    /**
     * Start and end angles in degrees and the screen center in pixels, used by outbox and roll.
     */
    private float mFromDegree;
    private float mToDegree;
    private float mCenterX;
    private float mCenterY;

    /**
     * Start and end translations in pixels, set from percentages of screen width and height.
     */
    private float mFromXDelta;
    private float mToXDelta;
    private float mFromYDelta;
    private float mToYDelta;

    /**
     * Pivot in pixels and scale factors, where 1.0 means unscaled; a pivot of (0,0) selects the
     * Matrix calls that take no pivot.
     */
    private float mPivotX;
    private float mPivotY;
    private float mFromXScale;
    private float mToXScale;
    private float mFromYScale;
    private float mToYScale;

    /**
     * fillAfter keeps the final frame applied after the 500 ms run ends.
     */
    public SwitchAnimation(Context context) {
        mContext = context;
        setFillAfter(true);
        setDuration(500);
    }

    /**
     * Changes the style for all instances; it must run before a direction getter for a new setting
     * to take effect.
     */
    public static void reloadAnimationType(Context context) {
        mAnimationType = MessageUtils.getScreenTransEffectType(context);
    }

    /**
     * Arguments are percentages. Type 1 slides in from one screen width to the left, e.g. x runs
     * from -1080 to 0 on a 1080-pixel-wide screen, and type 2 also starts one screen height above.
     */
    public SwitchAnimation getLeftInAnim() {
        switch (mAnimationType) {
            case 1:
                initTransAnim(-100, 0, 0, 0);
                break;

            case 2:
                initTransAnim(-100, 0, -100, 0);
                break;

            case 3:
                initOutboxAnim(-90, 0);
                break;

            case 4:
                // Rotation runs from -90 to 0 degrees about pivot (0%, 100%), the bottom-left
                // corner of the screen.
                initRollAnim(-100, 0, 0, 0, -90, 0, 0, 100);
                break;

            case 5:
                // Pivot at (-100%, 50%) and scale from 0.5 to 1.0 on both axes; on a 1080x1920
                // screen the pivot is (-1080, 960).
                initWaveAnim(-100, 0, 0, 0, -100, 50, 50, 100, 50, 100);
                break;

            default:
                initOutboxAnim(-90, 0);
                break;
        }
        return this;
    }

    /**
     * Mirror of getLeftInAnim: values run from the resting position toward the left, e.g. outbox
     * goes from 0 to -90 degrees.
     */
    public SwitchAnimation getLeftOutAnim() {
        switch (mAnimationType) {
            case 1:
                initTransAnim(0, -100, 0, 0);
                break;

            case 2:
                initTransAnim(0, -100, 0, -100);
                break;

            case 3:
                initOutboxAnim(0, -90);
                break;

            case 4:
                initRollAnim(0, -100, 0, 0, 0, -90, 0, 100);
                break;

            case 5:
                initWaveAnim(0, -100, 0, 0, -100, 50, 100, 50, 100, 50);
                break;

            default:
                initOutboxAnim(0, -90);
                break;
        }
        return this;
    }

    public SwitchAnimation getRightInAnim() {
        switch (mAnimationType) {
            case 1:
                initTransAnim(100, 0, 0, 0);
                break;

            case 2:
                initTransAnim(100, 0, -100, 0);
                break;

            case 3:
                initOutboxAnim(90, 0);
                break;

            case 4:
                // Pivot (100%, 100%) is the bottom-right corner, and rotation runs from 90 to 0
                // degrees.
                initRollAnim(100, 0, 0, 0, 90, 0, 100, 100);
                break;

            case 5:
                // A pivot x of 200% places the pivot two screen widths to the right.
                initWaveAnim(100, 0, 0, 0, 200, 50, 50, 100, 50, 100);
                break;

            default:
                initOutboxAnim(90, 0);
                break;
        }
        return this;
    }

    public SwitchAnimation getRightOutAnim() {
        switch (mAnimationType) {
            case 1:
                initTransAnim(0, 100, 0, 0);
                break;

            case 2:
                initTransAnim(0, 100, 0, -100);
                break;

            case 3:
                initOutboxAnim(0, 90);
                break;

            case 4:
                initRollAnim(0, 100, 0, 0, 0, 90, 100, 100);
                break;

            case 5:
                initWaveAnim(0, 100, 0, 0, 200, 50, 100, 50, 100, 50);
                break;

            default:
                initOutboxAnim(0, 90);
                break;
        }
        return this;
    }

    /**
     * Each init method reads the default display's size in pixels on every call, so the values
     * follow the current display size.
     */
    private void initOutboxAnim(float fromDegree, float toDegree) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wMgr = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wMgr.getDefaultDisplay().getMetrics(dm);

        mFromDegree = fromDegree;
        mToDegree = toDegree;
        // Integer division happens before the float store, so an odd width such as 1081 gives 540.
        mCenterX = dm.widthPixels / 2;
        mCenterY = dm.heightPixels / 2;
    }

    private void initTransAnim(float fromXDetla, float toXDetla,
            float fromYDetla, float toYDetla) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wMgr = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wMgr.getDefaultDisplay().getMetrics(dm);

        // Percentages become pixels: -100 on a 1080-pixel width gives -1080.
        mFromXDelta = (float) dm.widthPixels * fromXDetla / 100;
        mToXDelta = (float) dm.widthPixels * toXDetla / 100;
        mFromYDelta = (float) dm.heightPixels * fromYDetla / 100;
        mToYDelta = (float) dm.heightPixels * toYDetla / 100;
    }

    private void initRollAnim(float fromXDetla, float toXDetla,
            float fromYDetla, float toYDetla,
            float fromDegree, float toDegree, float pivotX, float pivotY) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wMgr = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wMgr.getDefaultDisplay().getMetrics(dm);

        mFromDegree = fromDegree;
        mToDegree = toDegree;
        mCenterX = dm.widthPixels / 2;
        mCenterY = dm.heightPixels / 2;
        mFromXDelta = (float) dm.widthPixels * fromXDetla / 100;
        mToXDelta = (float) dm.widthPixels * toXDetla / 100;
        mFromYDelta = (float) dm.heightPixels * fromYDetla / 100;
        mToYDelta = (float) dm.heightPixels * toYDetla / 100;
        mPivotX = (float) dm.widthPixels * pivotX / 100;
        mPivotY = (float) dm.heightPixels * pivotY / 100;
    }

    private void initWaveAnim(float fromXDetla, float toXDetla,
            float fromYDetla, float toYDetla, float pivotX, float pivotY,
            float fromXScale, float toXScale, float fromYScale, float toYScale) {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wMgr = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wMgr.getDefaultDisplay().getMetrics(dm);

        mFromXDelta = (float) dm.widthPixels * fromXDetla / 100;
        mToXDelta = (float) dm.widthPixels * toXDetla / 100;
        mFromYDelta = (float) dm.heightPixels * fromYDetla / 100;
        mToYDelta = (float) dm.heightPixels * toYDetla / 100;

        // Scale percentages become factors: 50 becomes 0.5.
        mFromXScale = fromXScale / 100;
        mToXScale = toXScale / 100;
        mFromYScale = fromYScale / 100;
        mToYScale = toYScale / 100;

        mPivotX = (float) dm.widthPixels * pivotX / 100;
        mPivotY = (float) dm.heightPixels * pivotY / 100;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // A new Camera is made on each initialize; the outbox and roll styles use it.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        switch (mAnimationType) {
            case 1:
                simpleTransformation(interpolatedTime, t);
                break;

            // Types 1 and 2 differ only in their stored deltas, and both only translate.
            case 2:
                simpleTransformation(interpolatedTime, t);
                break;

            case 3:
                outboxTransformation(interpolatedTime, t);
                break;

            case 4:
                rollTransformation(interpolatedTime, t);
                break;

            case 5:
                waveTransformation(interpolatedTime, t);
                break;

            default:
                outboxTransformation(interpolatedTime, t);
                break;
        }
    }

    /**
     * Interpolates the angle, e.g. -90 to 0 at time 0.5 gives -45, and rotates around the Y axis
     * about the screen center.
     */
    private void outboxTransformation(float interpolatedTime, Transformation t) {
        float degrees = mFromDegree
                + ((mToDegree - mFromDegree) * interpolatedTime);
        float centerX = mCenterX;
        float centerY = mCenterY;
        Matrix matrix = t.getMatrix();

        // Beyond plus or minus 76 degrees the angle snaps to plus or minus 90 and is applied
        // without the depth shift, leaving the page edge-on. Between those limits the camera moves
        // along z by half the screen width before the rotation and back after it.
        if (degrees <= -76.0f) {
            degrees = -90.0f;
            mCamera.save();
            mCamera.rotateY(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();
        } else if (degrees >= 76.0f) {
            degrees = 90.0f;
            mCamera.save();
            mCamera.rotateY(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();
        } else {
            mCamera.save();
            mCamera.translate(0.0f, 0.0f, centerX);
            mCamera.rotateY(degrees);
            mCamera.translate(0.0f, 0.0f, -centerX);
            mCamera.getMatrix(matrix);
            mCamera.restore();
        }
        // The camera rotates about the origin, so the matrix moves the screen center there first
        // and back afterwards.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    private void simpleTransformation(float interpolatedTime, Transformation t) {
        float x = mFromXDelta;
        float y = mFromYDelta;
        if (mFromXDelta != mToXDelta) {
            // Linear interpolation: -1080 to 0 at time 0.25 gives -810.
            x = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
        }
        if (mFromYDelta != mToYDelta) {
            y = mFromYDelta + ((mToYDelta - mFromYDelta) * interpolatedTime);
        }
        t.getMatrix().setTranslate(x, y);
    }


    private void rollTransformation(float interpolatedTime, Transformation t) {
        // The angle interpolates as in outbox, e.g. 90 to 0 at time 0.5 gives 45.
        float degrees = mFromDegree
                + ((mToDegree - mFromDegree) * interpolatedTime);
        float tmpx = mFromXDelta;
        float tmpy = mFromYDelta;
        Matrix matrix = t.getMatrix();

        if (degrees <= -76.0f) {
            degrees = -90.0f;
            mCamera.save();
            mCamera.rotateZ(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();
        } else if (degrees >= 76.0f) {
            degrees = 90.0f;
            mCamera.save();
            mCamera.rotateZ(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();
        } else {
            mCamera.save();
            mCamera.translate(0.0f, 0.0f, mCenterX);
            mCamera.rotateZ(degrees);
            mCamera.translate(0.0f, 0.0f, -mCenterX);
            mCamera.getMatrix(matrix);
            mCamera.restore();
        }

        if (mFromXDelta != mToXDelta) {
            tmpx = mFromXDelta
                    + ((mToXDelta - mFromXDelta) * interpolatedTime);
        }
        if (mFromYDelta != mToYDelta) {
            tmpy = mFromYDelta
                    + ((mToYDelta - mFromYDelta) * interpolatedTime);
        }
        t.getMatrix().setTranslate(tmpx, tmpy);
        
        // A pivot of (0,0) uses the rotate call without a pivot; any other pivot rotates about
        // that point in pixels.
        if(mPivotX == 0 && mPivotY == 0){
            t.getMatrix().setRotate(degrees);
        }else{
            t.getMatrix().setRotate(degrees, mPivotX, mPivotY);
        }
        
    }


    private void waveTransformation(float interpolatedTime, Transformation t) {
        float sx = 1.0f;
        float sy = 1.0f;
        float tmpx = mFromXDelta;
        float tmpy = mFromYDelta;

        if (mFromXDelta != mToXDelta) {
            tmpx = mFromXDelta
                    + ((mToXDelta - mFromXDelta) * interpolatedTime);
        }
        if (mFromYDelta != mToYDelta) {
            tmpy = mFromYDelta
                    + ((mToYDelta - mFromYDelta) * interpolatedTime);
        }
        t.getMatrix().setTranslate(tmpx, tmpy);

        // A scale stays 1.0 unless either end differs from 1.0; e.g. 0.5 to 1.0 at time 0.5 gives
        // 0.75.
        if (mFromXScale != 1.0f || mToXScale != 1.0f) {
            sx = mFromXScale
                    + ((mToXScale - mFromXScale) * interpolatedTime);
        }
        if (mFromYScale != 1.0f || mToYScale != 1.0f) {
            sy = mFromYScale
                    + ((mToYScale - mFromYScale) * interpolatedTime);
        }

        if(mPivotX == 0 && mPivotY == 0){
            t.getMatrix().setScale(sx, sy);
        }else{
            t.getMatrix().setScale(sx, sy, mPivotX, mPivotY);
        }
    }

}
