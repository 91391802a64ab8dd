/*
 * Measures like a plain LinearLayout, then widens the layout to a fraction of the screen width
 * when the width spec's mode is Integer.MIN_VALUE and the first result is narrower. The fraction
 * comes from two styled attributes read in the two-argument constructor, one for portrait and one
 * for landscape. A weight of zero, which is the default and is all the one-argument constructor
 * leaves, keeps the first measurement.
 */
package com.caltelix.cppagent.view.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.caltelix.cppagent.Styleable;

public class WeightedLinearLayout
  extends LinearLayout
{
  private float mMajorWeight;
  private float mMinorWeight;
  
  public WeightedLinearLayout(Context context)
  {
    super(context);
  }
  
  public WeightedLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray array = context.obtainStyledAttributes(attrs, Styleable.weightedLinearLayout);
    // Index 0 is the landscape weight and index 1 the portrait weight, and a missing attribute
    // reads as 0.
    this.mMajorWeight = array.getFloat(0, 0.0F);
    this.mMinorWeight = array.getFloat(1, 0.0F);
    array.recycle();
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    boolean portrait = false;
    // Comparing against false reduces this to widthPixels < heightPixels, so a square screen
    // counts as landscape.
    if (metrics.widthPixels < metrics.heightPixels != portrait) {
      portrait = true;
    }
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int remeasure = 0;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int measuredWidth = getMeasuredWidth();
    int measuredHeight = getMeasuredHeight();
    // Both specs pin the first-pass size, so a second pass keeps this height and changes only the
    // width.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, 1073741824);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, 1073741824);
    // Portrait uses the minor weight, landscape the major weight
    float weight;
    if (portrait) {
      weight = this.mMinorWeight;
    } else {
      weight = this.mMajorWeight;
    }
    // Widen to the weighted share of the screen width when the measured width falls short
    if ((widthMode == Integer.MIN_VALUE) && (weight > 0.0F) && (measuredWidth < metrics.widthPixels * weight))
    {
      widthSpec = View.MeasureSpec.makeMeasureSpec((int)(metrics.widthPixels * weight), 1073741824);
      remeasure = 1;
    }
    if (remeasure != 0) {
      super.onMeasure(widthSpec, heightSpec);
    }
  }
}
