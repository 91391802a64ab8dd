/*
 * Edits an ARGB color through four seek bars, each ranging from 0 to 255, and mirrors each value
 * in a text view. The constructor sets every bar to 255 while no change listener is attached.
 * setColorSettingData applies the stored color and then attaches the listener. From then on, every
 * progress change, whether made by the user or by code, rewrites the whole color into the data
 * object and notifies the listener.
 */
package com.caltelix.msg.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltelix.msg.R;

public class CustomColorSettingLayout extends LinearLayout {
    private static final String TAG = "CustomColorSettingLayout";
    private SeekBar msbColorRed;
    private SeekBar msbColorGreen;
    private SeekBar msbColorBlue;
    private SeekBar msbColorAlpha;

    private TextView mtvColorValueRed;
    private TextView mtvColorValueGreen;
    private TextView mtvColorValueBlue;
    private TextView mtvColorValueAlpha;
    
    private CustomConfig.ColorSettingData mSettingData = null;
    private OnSettingChangedListener mListener = null;
    
    /**
     * The fromUser flag is ignored, so setProgress calls from setDefault or setColorSeekBar after
     * a load also write into mSettingData.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // All four bars are read on each change, not just the one that moved, so the stored
            // color always matches the sliders; the argument order is alpha, red, green, blue.
            mSettingData.setColor(msbColorAlpha.getProgress(), msbColorRed.getProgress(),
                    msbColorGreen.getProgress(), msbColorBlue.getProgress());
            
            notifyListener();
            showColorText();
        }
    };
    
    public CustomColorSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_ui_setting_color, this);
        init();
    }
    
    /**
     * The bars are set one at a time. With the listener attached, each step writes a mixed color:
     * setting 128,10,20,30 over 255s first stores alpha 128 with red, green and blue still 255.
     */
    public void setColorSeekBar(int alpha, int red, int green, int blue) {
        msbColorAlpha.setProgress(alpha);
        msbColorRed.setProgress(red);
        msbColorGreen.setProgress(green);
        msbColorBlue.setProgress(blue);

        mtvColorValueAlpha.setText(alpha + "");
        mtvColorValueRed.setText(red + "");
        mtvColorValueGreen.setText(green + "");
        mtvColorValueBlue.setText(blue + "");
    }

    /**
     * All channels at 255 give opaque white. If load has run, this also writes white into
     * mSettingData and notifies the listener.
     */
    public void setDefault() {
        msbColorAlpha.setProgress(255);
        msbColorRed.setProgress(255);
        msbColorGreen.setProgress(255);
        msbColorBlue.setProgress(255);

        mtvColorValueAlpha.setText("255");
        mtvColorValueRed.setText("255");
        mtvColorValueGreen.setText("255");
        mtvColorValueBlue.setText("255");
    }

    public void setColorSettingData(CustomConfig.ColorSettingData config){
        mSettingData = config;
        load();
    }
    
    public CustomConfig.ColorSettingData getColorSettingData(){
        return mSettingData;
    }
    
    public void setOnSettingChangedListener(OnSettingChangedListener mSettingChangedListener){
        mListener = mSettingChangedListener;
    }
    
    /**
     * A maximum of 255 matches the 8-bit channels of android.graphics.Color, so progress values
     * pass straight into setColor.
     */
    private void init() {
        msbColorRed = (SeekBar) findViewById(R.id.seek_red);
        msbColorGreen = (SeekBar) findViewById(R.id.seek_green);
        msbColorBlue = (SeekBar) findViewById(R.id.seek_blue);
        msbColorAlpha = (SeekBar) findViewById(R.id.seek_alpha);

        mtvColorValueRed = (TextView) findViewById(R.id.show_red);
        mtvColorValueGreen = (TextView) findViewById(R.id.show_green);
        mtvColorValueBlue = (TextView) findViewById(R.id.show_blue);
        mtvColorValueAlpha = (TextView) findViewById(R.id.show_alpha);

        msbColorRed.setMax(255);
        msbColorBlue.setMax(255);
        msbColorGreen.setMax(255);
        msbColorAlpha.setMax(255);

        msbColorRed.setProgress(255);
        msbColorGreen.setProgress(255);
        msbColorBlue.setProgress(255);
        msbColorAlpha.setProgress(255);

        showColorText();
    }
    
    /**
     * mSettingData must be non-null here, since its color string is read at once.
     */
    private void load() {
        // The listener of an earlier load is detached first, so applying the stored color does
        // not write it back as a user change.
        msbColorRed.setOnSeekBarChangeListener(null);
        msbColorGreen.setOnSeekBarChangeListener(null);
        msbColorBlue.setOnSeekBarChangeListener(null);
        msbColorAlpha.setOnSeekBarChangeListener(null);
        // If the stored string is rejected, the bars keep their current positions, and
        // mSettingData is not updated until a bar next changes.
        if (CustomUIConfig.isValidValue(mSettingData.getColorString())) {
            // For example, 0x80FF0000 splits into alpha 128, red 255, green 0 and blue 0.
            int fontColor = mSettingData.getColor();
            setColorSeekBar(Color.alpha(fontColor), Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
        }
        msbColorRed.setOnSeekBarChangeListener(mSeekBarListener);
        msbColorGreen.setOnSeekBarChangeListener(mSeekBarListener);
        msbColorBlue.setOnSeekBarChangeListener(mSeekBarListener);
        msbColorAlpha.setOnSeekBarChangeListener(mSeekBarListener);
    }
    
    private void showColorText() {
        mtvColorValueRed.setText(String.valueOf(msbColorRed.getProgress()));
        mtvColorValueGreen.setText(String.valueOf(msbColorGreen.getProgress()));
        mtvColorValueBlue.setText(String.valueOf(msbColorBlue.getProgress()));
        mtvColorValueAlpha.setText(String.valueOf(msbColorAlpha.getProgress()));
    }
    
    private void notifyListener(){
        if(mListener != null){
            mListener.onSettingChanged();
        }
    }
}
