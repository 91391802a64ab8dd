/*
 * Lets the user choose between an image background and a color background, keeping the choice in a
 * CustomConfig.BackgroundSettingData object. The constructor inflates the views and wires the
 * click handlers, but setSettingData must run before any click or result, since every handler
 * reads mSettingData. Radio clicks switch the visible section and the image flag. Image clicks
 * start a content picker that crops into caller-supplied files, and the hosting activity must
 * forward its results to onActivityResult here. Every change is reported through one listener,
 * which is also handed to the embedded color layout together with the same data object.
 */
package com.caltelix.msg.customui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.caltelix.msg.R;

import java.io.File;

public class CustomBackgroundLayout extends LinearLayout {
    private static final String TAG = "CustomBackgroundLayout";
    RadioButton mRadioButtonPicture;
    RadioButton mRadioButtonColor;
    ImageView mVerticalPicture;
    ImageView mHorizontalPicture;
    File mVerticalImageFile;
    File mHorizontalImageFile;
    CustomColorSettingLayout mBackgroundColorSettingLayout;

    private CustomConfig.BackgroundSettingData mSettingData;

    /**
     * Both buttons are set explicitly on each click, so exactly one stays checked. This mirrors
     * checkCurrentRadioView, but it also records the flag and notifies the listener.
     */
    OnClickListener mBackgroundRadioListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.picture:
                mRadioButtonPicture.setChecked(true);
                mRadioButtonColor.setChecked(false);

                mBackgroundColorSettingLayout.setVisibility(View.GONE);
                findViewById(R.id.show_picture).setVisibility(View.VISIBLE);
                // Only the flag is set here; no stored image path or color is touched by this
                // code.
                mSettingData.setIsImage(true);
                notifyListener();
                break;

            case R.id.color_bg:
                mRadioButtonColor.setChecked(true);
                mRadioButtonPicture.setChecked(false);

                findViewById(R.id.show_picture).setVisibility(View.GONE);
                mBackgroundColorSettingLayout.setVisibility(View.VISIBLE);
                mSettingData.setIsImage(false);
                notifyListener();
                break;
            default:
                break;
            }
        }
    };

    OnClickListener mBackgroundImageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The horizontal request swaps the two screen sizes, and the title height is taken off
            // the height of each. For example, a 720×1280 crop size with a title height of 96
            // gives 720×1184 for vertical and 1280×624 for horizontal.
            int cropWidth = CustomUIManager.getCropBgWidth(getContext());
            int cropHeight = CustomUIManager.getCropBgHeight(getContext());
            switch (v.getId()) {
            case R.id.vertical_picture:
                Intent intent_v = new Intent(Intent.ACTION_GET_CONTENT);
                intent_v.setType("image/*");
                intent_v.putExtra("crop", "true");
                intent_v.putExtra("aspectX", cropWidth);
                intent_v.putExtra("aspectY", cropHeight - CustomUIConfig.CUSTOM_TITLE_HEIGHT);
                intent_v.putExtra("outputX", cropWidth);
                intent_v.putExtra("outputY", cropHeight - CustomUIConfig.CUSTOM_TITLE_HEIGHT);
                // Cropped image output to file.
                intent_v.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mVerticalImageFile));
                intent_v.putExtra("outputFormat", "JPEG");
                // The result goes to the activity, not to this view, so it only reaches
                // mSettingData if the activity passes it on to onActivityResult.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(intent_v, REQUEST_CODE_BG_VERTICAL);
                }
                break;
            case R.id.horizontal_picture:
                Intent intent_h = new Intent(Intent.ACTION_GET_CONTENT);
                intent_h.setType("image/*");
                intent_h.putExtra("crop", "true");
                intent_h.putExtra("aspectX", cropHeight);
                intent_h.putExtra("aspectY", cropWidth - CustomUIConfig.CUSTOM_TITLE_HEIGHT);
                intent_h.putExtra("outputX", cropHeight);
                intent_h.putExtra("outputY", cropWidth - CustomUIConfig.CUSTOM_TITLE_HEIGHT);
                // Cropped image output to file.
                intent_h.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mHorizontalImageFile));
                intent_h.putExtra("outputFormat", "JPEG");

                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(intent_h, REQUEST_CODE_HORIZONTAL);
                }
                break;
            default:
                break;
            }
        }

    };

    /**
     * The context is cast to Activity without a check, so this view can only be inflated inside an
     * Activity; any other context throws ClassCastException.
     */
    public CustomBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_background_setting, this);
        init();
    }

    /**
     * The two files are where the cropper will write its output, so they must be set before an
     * image view is clicked. load then shows the stored state.
     */
    public void setSettingData(CustomConfig.BackgroundSettingData config, File verImgFile, File horizImgFile) {
        mSettingData = config;
        mVerticalImageFile = verImgFile;
        mHorizontalImageFile = horizImgFile;
        load();
    }

    /**
     * Drawables are applied only in image mode and only for paths that CustomUIConfig accepts.
     * Otherwise the ImageViews keep whatever they showed before.
     */
    private void load() {

        checkCurrentRadioView();
        if (mSettingData.isImage()) {
            if (CustomUIConfig.isValidValue(mSettingData.getHorizontalImagePath())) {
                mHorizontalPicture.setImageDrawable(mSettingData.getHorizontalImgDrawale());
            }
            if (CustomUIConfig.isValidValue(mSettingData.getVerticImagePath())) {
                mVerticalPicture.setImageDrawable(mSettingData.getVerticImgDrawale());
            }
        }
        // The color layout gets the same object, so its slider edits write straight into this
        // setting.
        mBackgroundColorSettingLayout.setColorSettingData(mSettingData);
    }

    public CustomConfig.BackgroundSettingData getBackgroundSettingData() {
        return mSettingData;
    }

    private OnSettingChangedListener mListener;

    /**
     * The color child exists by now because init ran in the constructor, so both layouts report to
     * the one listener.
     */
    public void setOnSettingChangedListener(OnSettingChangedListener mSettingChangedListener) {
        this.mListener = mSettingChangedListener;
        mBackgroundColorSettingLayout.setOnSettingChangedListener(mSettingChangedListener);
    }

    private void init() {
        mBackgroundColorSettingLayout = (CustomColorSettingLayout) findViewById(R.id.show_color);
        mHorizontalPicture = (ImageView) findViewById(R.id.horizontal_picture);
        mVerticalPicture = (ImageView) findViewById(R.id.vertical_picture);

        mRadioButtonPicture = (RadioButton) findViewById(R.id.picture);
        mRadioButtonColor = (RadioButton) findViewById(R.id.color_bg);

        mRadioButtonPicture.setOnClickListener(mBackgroundRadioListener);
        mRadioButtonColor.setOnClickListener(mBackgroundRadioListener);

        mHorizontalPicture.setOnClickListener(mBackgroundImageListener);
        mVerticalPicture.setOnClickListener(mBackgroundImageListener);
    }

    // Select the radio button and section matching the current setting
    private void checkCurrentRadioView() {

        // R.id.show_color is the same view as mBackgroundColorSettingLayout.
        View bgImage = findViewById(R.id.show_picture);
        View bgColor = findViewById(R.id.show_color);

        if (!mSettingData.isImage()) {
            mRadioButtonPicture.setChecked(false);
            mRadioButtonColor.setChecked(true);
            bgColor.setVisibility(View.VISIBLE);
            bgImage.setVisibility(View.GONE);
        } else {
            mRadioButtonPicture.setChecked(true);
            mRadioButtonColor.setChecked(false);
            bgColor.setVisibility(View.GONE);
            bgImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Codes 0 and 1 tell onActivityResult which target file the cropped image was written to.
     */
    static final int REQUEST_CODE_BG_VERTICAL = 0;
    static final int REQUEST_CODE_HORIZONTAL = REQUEST_CODE_BG_VERTICAL + 1;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Select Bitmap
        switch (requestCode) {
        case REQUEST_CODE_BG_VERTICAL:
            try {
                // A cancelled pick can return null data; data.getAction() then throws, and the
                // catch below leaves the setting unchanged.
                if (resultCode == Activity.RESULT_OK && data.getAction() != null) {
                    // Background setting.
                    mSettingData.setVerticlImagePath(mVerticalImageFile.getPath());
                    // The image is read back from the file the cropper wrote.
                    // Drawable.createFromPath returns null if the file can't be decoded, which
                    // clears the ImageView.
                    mSettingData.setVerticImgDrawale(Drawable.createFromPath(mVerticalImageFile.getPath()));
                    mVerticalPicture.setImageDrawable(mSettingData.getVerticImgDrawale());
                    notifyListener();
                }
            } catch (Exception e) {
                // Every failure ends here without a notification, so the listener only hears of
                // images that were stored.
                Log.w(TAG, "user didn't selecet a image : " + e.toString());
            }
            break;

        case REQUEST_CODE_HORIZONTAL:
            try {
                if (resultCode == Activity.RESULT_OK && data.getAction() != null) {
                    // Background setting.
                    mSettingData.setHorizontalImagePath(mHorizontalImageFile.getPath());
                    mSettingData.setHorizontalImgDrawale(Drawable.createFromPath(mHorizontalImageFile.getPath()));
                    mHorizontalPicture.setImageDrawable(mSettingData.getHorizontalImgDrawale());
                    notifyListener();
                }
            } catch (Exception e) {
                Log.w(TAG, "user didn't selecet a image : " + e.toString());
            }
            break;
        }
    }

    /**
     * Only the color is reset; the image paths and the image/color mode stay as they are.
     */
    public void setDefault() {
        mBackgroundColorSettingLayout.setDefault();
    }
    
    private void notifyListener(){
        if(mListener != null){
            mListener.onSettingChanged();
        }
    }
}
