/*
 * Edits a font setting (size, color, collection, family and style) through a seek bar, a color
 * panel and three spinners. Size, color, family and style changes are written into a shared
 * CustomConfig.FontSettingData, and then an optional OnSettingChangedListener is told.
 * setFontSettingData must come first: load() copies the stored values into the widgets and only
 * then attaches the listeners, all of which dereference that data. Choosing a collection rebuilds
 * the family spinner's list. setSeekBarDefault detaches the listeners, resets the widgets and
 * drops the data, so another setFontSettingData is needed before edits count again.
 */
package com.caltelix.msg.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.Font;
import com.caltelix.msg.util.FontPackage;
import com.caltelix.msg.util.NameValueAdapter;
import com.caltelix.msg.util.NameValueItem;

import java.util.ArrayList;
import java.util.List;

public class CustomFontSettingLayout extends LinearLayout {

    private static final String TAG = "CustomFontSettingLayout";
    /**
     * Style codes double as positions in the style spinner: NORMAL is 0, and Typeface.BOLD, ITALIC
     * and BOLD_ITALIC are 1, 2 and 3. The adapter built in init() must list the styles in that
     * order.
     */
    private static final int NORMAL = 0;
    private static final int BOLD = Typeface.BOLD;
    private static final int ITALIC = Typeface.ITALIC;
    private static final int BOLD_ITALIC = Typeface.BOLD_ITALIC;
    /**
     * Smallest font size the seek bar can express, with progress 0 standing for it, so size =
     * progress + TEXT_SIZE_MIN in both directions.
     */
    private static final int TEXT_SIZE_MIN = 5;
    private RelativeLayout mrlTextSetting;
    private CustomColorSettingLayout mrlColorSetting;
    private Button mbtFontText;
    private Button mbtFontColor;
    private SeekBar msbFontSize;
    private Spinner msFontFamily;
    private Spinner msgFontType;
    private Spinner msFontCollection;
    private Typeface mFontTypeface = null;
    /**
     * Data object that the widget listeners write into; it is null until setFontSettingData and
     * again after setSeekBarDefault, and every listener load() attaches dereferences it.
     */
    private CustomConfig.FontSettingData mSettingData = null;
    private OnSettingChangedListener mListener = null;

    /**
     * The context is cast to Activity to reach its layout inflater, so this view can only be
     * inflated with an Activity context; init() needs the inflated children to exist.
     */
    public CustomFontSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_ui_setting_font, this);
        init();
    }

    /**
     * The data is stored before load() because load() reads every value from mSettingData, and the
     * listeners it attaches write back into the same object.
     */
    public void setFontSettingData(CustomConfig.FontSettingData config){
        Log.d(TAG, "setFontSettingData:"+config);
        mSettingData = config;
        load();
    }

    public CustomConfig.FontSettingData getFontSettingData(){
        return mSettingData;
    }

    /**
     * Converts a font size into seek bar progress: size 14 gives progress 9, and any size below 5
     * is clamped to progress 0; SeekBar itself clamps values above its max.
     */
    private void setTextSizeSeekBar(int size) {
        int dist = size - TEXT_SIZE_MIN;
        if (size < TEXT_SIZE_MIN) {
            dist = 0;
        }
        msbFontSize.setProgress(dist);
    }

    /**
     * indexOf compares the list elements by equals against a FontPackage that carries only the
     * name, so a match depends on how that equality treats the other fields.
     */
    private void setFontCollectionSpinner(String fontCollectionName) {
        Log.d(TAG, "setFontCollectionSpinner:"+fontCollectionName);
        List<NameValueItem> fontCollectionList = FontPackage.getFontPackageList(getContext());
        if(fontCollectionList!=null&&fontCollectionList.size()>0){
            int index = fontCollectionList.indexOf(new FontPackage(fontCollectionName,null,null));
            msFontCollection.setSelection(index);
        }
    }

    /**
     * Because the style codes equal the spinner positions, each case selects the position of the
     * same number; a value outside 0 to 3 leaves the current selection unchanged.
     */
    private void setTypeSpinner(int fontType) {
        Log.d(TAG, "setTypeSpinner:"+fontType);
        switch (fontType) {
            case NORMAL:
                msgFontType.setSelection(NORMAL);
                break;
            case BOLD:
                msgFontType.setSelection(BOLD);
                break;
            case ITALIC:
                msgFontType.setSelection(ITALIC);
                break;
            case BOLD_ITALIC:
                msgFontType.setSelection(BOLD_ITALIC);
                break;
        }
    }

    /**
     * Called only from the style spinner listener, which load() attaches after mSettingData is
     * set; the style is stored before notifying so listeners read the new value.
     */
    private void setFontType(int type) {
        mSettingData.setFontType(type);
        if (mListener != null) {
            mListener.onSettingChanged();
        }
        notifyListener();
    }

    /**
     * Looks the family up among the fonts of the given collection, by equals against a Font built
     * from the name alone; the selection applies to whatever adapter msFontFamily holds at that
     * moment.
     */
    private void setFontFamilySpinner(String fontCollectionName, String fontFamilyName) {
        Log.d(TAG, "setFontFamilySpinner:"+fontCollectionName+" , "+fontFamilyName);
        ArrayList<Font> fontList = FontPackage.getFontListByPkg(getContext(),fontCollectionName);
        if(fontList!=null&&fontList.size()>0){
            int index = fontList.indexOf(new Font(fontFamilyName));
            msFontFamily.setSelection(index);
        }
    }

    public void setOnSettingChangedListener(OnSettingChangedListener l) {
        mListener = l;
    }

    /**
     * Passes the four color channels straight to the color panel, each in the 0 to 255 range that
     * Color.alpha, red, green and blue produce.
     */
    public void setSeekBarTextColor(int opacity, int r, int g, int b) {
        mrlColorSetting.setColorSeekBar(opacity, r, g, b);
    }

    /**
     * This clears mSettingData, so the listeners that write into it are detached first; the
     * resets below then write nothing, and setFontSettingData (load) attaches them again.
     */
    public void setSeekBarDefault() {
        msbFontSize.setOnSeekBarChangeListener(null);
        mrlColorSetting.setOnSettingChangedListener(null);
        msFontCollection.setOnItemSelectedListener(null);
        msFontFamily.setOnItemSelectedListener(null);
        msgFontType.setOnItemSelectedListener(null);
        mrlColorSetting.setDefault();
        msFontCollection.setSelection(0);
        msFontFamily.setSelection(0);
        msgFontType.setSelection(0);
        mSettingData = null;
    }

    /**
     * Wires the child views. The collection and style spinners get fixed adapters here, but the
     * family spinner gets its adapter only when a collection is selected. No listeners are
     * attached yet, so nothing is written before load().
     */
    private void init() {
        mrlTextSetting = (RelativeLayout) findViewById(R.id.show_text_size);
        mrlColorSetting = (CustomColorSettingLayout) findViewById(R.id.show_color);
        msFontFamily = (Spinner) findViewById(R.id.spinner2);
        msFontFamily.setPromptId(R.string.choose_font);
        List<NameValueItem> fontCollectionList = FontPackage.getFontPackageList(getContext());
        NameValueAdapter collectionAdapter = new NameValueAdapter(getContext(), fontCollectionList);
        collectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        msFontCollection = (Spinner) findViewById(R.id.spinner1);
        msFontCollection.setPromptId(R.string.choose_font_package);
        msFontCollection.setAdapter(collectionAdapter);
        msbFontSize = (SeekBar) findViewById(R.id.text_size_seekbar);
        // The seek bar spans 0 to this max, so the largest size it can set is that max plus
        // TEXT_SIZE_MIN.
        msbFontSize.setMax(CommonLib.getPixByDip(27));
        mbtFontText = (Button) findViewById(R.id.text_size);
        mbtFontColor = (Button) findViewById(R.id.color);
        msgFontType = (Spinner) findViewById(R.id.spinner3);
        msgFontType.setPromptId(R.string.choose_font_type);
        ArrayList<Font> typeList = FontPackage.getFontListByType(getContext());
        NameValueAdapter adapter = new NameValueAdapter(getContext(), typeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        msgFontType.setAdapter(adapter);
    }

    /**
     * Values marked unset (-1 or empty) are skipped and leave their widget as it was, and
     * collection, family and style are restored together only when all three are set. Listeners
     * are attached last so the setProgress call above does not write back into mSettingData,
     * provided no listener is left over from an earlier load.
     */
    private void load() {
        Log.d(TAG, "load");
            if (CustomUIConfig.isValidValue((int) mSettingData.getFontSize())) {
                setTextSizeSeekBar((int) mSettingData.getFontSize());
            }

            if (CustomUIConfig.isValidValue(mSettingData.getFontCollectionName())&&CustomUIConfig.isValidValue(mSettingData.getFontFamilyName())&&CustomUIConfig.isValidValue(mSettingData.getFontType())) {
                setFontCollectionSpinner(mSettingData.getFontCollectionName());
                setFontFamilySpinner(mSettingData.getFontCollectionName(),mSettingData.getFontFamilyName());
                setTypeSpinner(mSettingData.getFontType());
            }

            if (CustomUIConfig.isValidValue(mSettingData.getFontColorString())) {
                // The stored color is split into ARGB channels for the panel; for example
                // 0xFF336699 gives 255, 51, 102 and 153.
                int color = mSettingData.getFontColor();
                setSeekBarTextColor(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
            }

            mrlColorSetting.setColorSettingData(mSettingData.getFontColorSetting());
            // Whenever the color panel reports a change, its current color string is copied into
            // mSettingData before the owner is notified.
            mrlColorSetting.setOnSettingChangedListener(new OnSettingChangedListener() {
                @Override
                public void onSettingChanged() {
                    mSettingData.setFontColorString(mrlColorSetting.getColorSettingData().getColorString());
                    notifyListener();
                }
            });

            msbFontSize.setOnSeekBarChangeListener(mSeekBarListener);
            mbtFontText.setOnClickListener(mSubjectButtonListener);
            mbtFontColor.setOnClickListener(mSubjectButtonListener);

            msFontCollection.setOnItemSelectedListener(mCollectionSpinnerListener);

            msFontFamily.setOnItemSelectedListener(mFamilySpinnerListener);

            msgFontType.setOnItemSelectedListener(mTypeSpinnerListener);
    }

    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Maps progress back to a font size, progress 9 giving 14; fromUser is not checked, so
        // programmatic progress changes are also written once this is attached.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == msbFontSize) {
                mSettingData.setFontSize(msbFontSize.getProgress() + TEXT_SIZE_MIN);
                notifyListener();
            }
        }
    };

    /**
     * Shows either the size panel or the color panel and hides the other, depending on which
     * button was pressed.
     */
    OnClickListener mSubjectButtonListener = new OnClickListener() {

        public void onClick(View v) {
            if (v == mbtFontText) {
                mrlTextSetting.setVisibility(View.VISIBLE);
                mrlColorSetting.setVisibility(View.GONE);
            } else if (v == mbtFontColor) {
                mrlTextSetting.setVisibility(View.GONE);
                mrlColorSetting.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The first selection callback of the family spinner is skipped, because a Spinner reports its
     * initial selection without any user choice. The flag is never reset, so every later callback
     * writes into mSettingData, including those that follow a new adapter.
     */
    boolean mIsFirstInitFontFamily = true;
    AdapterView.OnItemSelectedListener mFamilySpinnerListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "mFamilySpinnerListener:"+position+"mIsFirstInitFontFamily:"+mIsFirstInitFontFamily);

            if (mIsFirstInitFontFamily) {
                mIsFirstInitFontFamily = false;
            } else {
                // Both names are read from the spinners' current items, and the typeface is
                // rebuilt from that pair so the three stored values stay consistent.
                String fontPkgName = ((NameValueItem) msFontCollection.getSelectedItem()).getValue();
                String fontFamilyName = ((NameValueItem) msFontFamily.getSelectedItem()).getValue();
                mSettingData.setFontCollectionName(fontPkgName);
                mSettingData.setFontFamilyName(fontFamilyName);
                mSettingData.setFontTypeface(MessageUtils.getTypeface(getContext(),fontPkgName,fontFamilyName));
                notifyListener();

            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Same first-callback skip as the family spinner, tracked separately because each spinner
     * reports its initial selection on its own.
     */
    boolean mIsFirstInitFontType = true;
    AdapterView.OnItemSelectedListener mTypeSpinnerListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "mTypeSpinnerListener:"+position+"mIsFirstInitFontType:"+mIsFirstInitFontType);
            if (mIsFirstInitFontType) {
                mIsFirstInitFontType = false;
            } else {

                // Position equals the Typeface style code, so position 1 stores BOLD; any other
                // position is ignored.
                switch (position) {
                    case NORMAL:
                        setFontType(NORMAL);
                        break;
                    case BOLD:
                        setFontType(BOLD);
                        break;
                    case ITALIC:
                        setFontType(ITALIC);
                        break;
                    case BOLD_ITALIC:
                        setFontType(BOLD_ITALIC);
                        break;
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Unlike the other spinner listeners this one writes nothing to mSettingData; recording the
     * family is left to the family spinner's listener.
     */
    AdapterView.OnItemSelectedListener mCollectionSpinnerListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "mCollectionSpinnerListener:"+position);
            // Each time the collection changes, the family spinner is rebuilt from that
            // collection's fonts. The stored family is selected again when it belongs to this
            // collection (the family spinner has no adapter yet when load() selects it).
            String fontCollenctionName = ((NameValueItem) msFontCollection.getSelectedItem()).getValue();
            ArrayList<Font> familyList = FontPackage.getFontListByPkg(getContext(),fontCollenctionName);
            NameValueAdapter adapter = new NameValueAdapter(getContext(), familyList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            msFontFamily.setAdapter(adapter);
            if (mSettingData != null && fontCollenctionName.equals(mSettingData.getFontCollectionName())
                    && familyList != null && familyList.contains(new Font(mSettingData.getFontFamilyName()))) {
                msFontFamily.setSelection(familyList.indexOf(new Font(mSettingData.getFontFamilyName())));
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Null-safe notification that the seek bar, color panel, family and style paths all go through
     * after changing mSettingData.
     */
    private void notifyListener(){
        if (mListener != null) {
            mListener.onSettingChanged();
        }
    }
}
