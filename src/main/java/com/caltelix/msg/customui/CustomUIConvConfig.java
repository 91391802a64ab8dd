/*
 * Holds the customisation settings for the conversation bubble list (config type 2) as one shared
 * instance. It turns a CustomConfig into typed key/value entries that are written to an XML file,
 * and it resolves stored font names into Typefaces. A save runs from saveUiConfig to the private
 * overload that picks a file name, then to the overload that fills the header and entries, then to
 * save and writeXML. The static size getters read through CustomUIManager's cached instance and
 * fall back to dimension resources, so they depend on CustomUIManager.init having run first.
 */
package com.caltelix.msg.customui;

import android.content.Context;
import android.graphics.Typeface;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.ThemeUtils;

import java.util.HashMap;

public class CustomUIConvConfig extends CustomUIConfig {
    /**
     * Typefaces for received subject, sent subject and date text. cacheRes rebuilds them from the
     * stored font collection and family entries, and they stay null until it runs.
     */
    public Typeface mRightSubTypeface;
    public Typeface mLeftSubTypeface;
    public Typeface mDateTypeface;
    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static CustomUIConvConfig INSTANCE;

    private CustomUIConvConfig() {
        // mConfigInfo and mConfigDataMap are not declared here, so they are only created when they
        // are still null.
        if (mConfigInfo == null) {
            mConfigInfo = new UIConfig.ConfigInfo();
        }
        if (mConfigDataMap == null) {
            mConfigDataMap = new HashMap<>();
        }
        // Type 2 is the bubble-list type; CustomUIManager uses the same number for
        // getBubbleListInstance and for its preferences file.
        mCustomConfigType = 2;
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized CustomUIConvConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CustomUIConvConfig();
        }
        return INSTANCE;
    }

    @Override
    protected void cacheRes(Context context) {
        // The superclass caches its resources first; the typefaces below then read the font
        // entries through getString.
        super.cacheRes(context);
        String leftSubCollecionName = getString("bubble_list_view_received_subject_font_collection");
        String leftSubFamilyName = getString("bubble_list_view_received_subject_font_family");
        String rightSubCollecionName = getString("bubble_list_view_sent_subject_font_collection");
        String rightSubFamilyName = getString("bubble_list_view_sent_subject_font_family");
        String dateCollecionName = getString("bubble_list_view_date_font_collection");
        String dateFamilyName = getString("bubble_list_view_date_font_family");

        // Each Typeface is built from a collection and family pair read under the same keys that
        // saveBubbleListViewCustomUiData writes.
        mLeftSubTypeface = MessageUtils.getTypeface(context, leftSubCollecionName, leftSubFamilyName);
        mRightSubTypeface = MessageUtils.getTypeface(context, rightSubCollecionName, rightSubFamilyName);
        mDateTypeface = MessageUtils.getTypeface(context, dateCollecionName, dateFamilyName);
    }

    @Override
    public String saveUiConfig(Context context, String name, CustomConfig customUIData) {
        // Resets the inherited config data before the new entries are added, so the saved file is
        // built from a fresh set.
        resetConfigData();
        return saveBubbleListViewCustomUiData(context, name, customUIData);
    }

    @Override
    public boolean save(Context context) {
        boolean result;
        // Writing needs a file name, header info and at least one entry; a map with no entries
        // gives false without writing anything.
        if (mXmlFileName == null || mConfigInfo == null ||
                mConfigDataMap == null || mConfigDataMap.isEmpty()) {
            result = false;
        } else {
            result = writeXML(context);
        }
        return result;
    }

    @Override
    public boolean setConfigData(String name, String value) {
        boolean result = false;
        // Only updates an entry that already exists; an unknown name, or any name while the map is
        // empty, returns false and adds nothing.
        if (!mConfigDataMap.isEmpty() && mConfigDataMap.get(name) != null) {
            mConfigDataMap.get(name).mValue = value;
            result = true;
        }
        return result;
    }

    private String saveBubbleListViewCustomUiData(Context context, String fileName, String configName, CustomConfig customUIData) {
        // The file name, type and header are set before the entries, so save finds mXmlFileName
        // set. The header holds the config name, the app version name, the current theme, an empty
        // string and the current time in milliseconds.
        setConfigFilename(fileName);
        setCustomConfigType(2);
        setConfigInfo(configName, CommonLib.getVersionName(context),
                ThemeUtils.getCurrentTheme(context), "", System.currentTimeMillis());
        // Every value is stored as a string tagged with a type constant; numbers and booleans go
        // through String.valueOf, so a true bubble mode becomes "true" under TYPE_BOOL.
        addConfigData("avatar_size", TYPE_INT, String.valueOf(customUIData.getAvatarSize()));
        addConfigData("bubble_list_view_is_bubble", TYPE_BOOL, String.valueOf(customUIData.getIsBubbleMode()));
        addConfigData("is_image_bg", TYPE_BOOL, String.valueOf(customUIData.isImageBackground()));
        addConfigData("bg_color", TYPE_COLOR, customUIData.getBackgroundColorString());
        addConfigData("bg_image_portail", TYPE_STRING, customUIData.getBackgroundVerticImagePath());
        addConfigData("bg_image_landscape", TYPE_STRING, customUIData.getBackgroundHorizontalImagePath());

        // "Received" maps to the left subject getters and "sent" to the right ones; the font
        // collection and family keys here are the ones cacheRes reads back.
        addConfigData("bubble_list_view_received_subject_font_size", TYPE_FLOAT, String.valueOf(customUIData.getLeftSubjectFontSize()));
        addConfigData("bubble_list_view_received_subject_font_collection", TYPE_STRING, customUIData.getLeftSubjectFontCollectionName());
        addConfigData("bubble_list_view_received_subject_font_family", TYPE_STRING, customUIData.getLeftSubjectFontFamilyName());
        addConfigData("bubble_list_view_received_subject_font_type", TYPE_INT, String.valueOf(customUIData.getLeftSubjectFontType()));
        addConfigData("bubble_list_view_received_subject_font_color", TYPE_COLOR, customUIData.getLeftSubjectFontColorString());
        addConfigData("bubble_list_view_sent_subject_font_size", TYPE_FLOAT, String.valueOf(customUIData.getRightSubjectFontSize()));
        addConfigData("bubble_list_view_sent_subject_font_collection", TYPE_STRING, customUIData.getRightSubjectFontCollectionName());
        addConfigData("bubble_list_view_sent_subject_font_family", TYPE_STRING, customUIData.getRightSubjectFontFamilyName());
        addConfigData("bubble_list_view_sent_subject_font_type", TYPE_INT, String.valueOf(customUIData.getRightSubjectFontType()));
        addConfigData("bubble_list_view_sent_subject_font_color", TYPE_COLOR, customUIData.getRightSubjectFontColorString());
        addConfigData("bubble_list_view_date_font_size", TYPE_FLOAT, String.valueOf(customUIData.getDateFontSize()));
        addConfigData("bubble_list_view_date_font_collection", TYPE_STRING, customUIData.getDateFontCollectionName());
        addConfigData("bubble_list_view_date_font_family", TYPE_STRING, customUIData.getDateFontFamilyName());
        addConfigData("bubble_list_view_date_font_type", TYPE_INT, String.valueOf(customUIData.getDateFontType()));
        addConfigData("bubble_list_view_date_font_color", TYPE_COLOR, customUIData.getDateFontColorString());
        addConfigData("bubble_list_view_received_subject_background_color", TYPE_COLOR, customUIData.getLeftBackgroundColorString());
        addConfigData("bubble_list_view_sent_subject_background_color", TYPE_COLOR, customUIData.getRightBackgroundColorString());
        // Returns the generated file name on a successful write and null when save returns false.
        return (save(context) == false) ? null : fileName;
    }

    private String saveBubbleListViewCustomUiData(Context context, String name, CustomConfig customUIData) {
        // The name from makeConfigFileName is used both for the write and as the return value.
        String fileName = makeConfigFileName();
        return saveBubbleListViewCustomUiData(context, fileName, name, customUIData);
    }

    /**
     * Uses the stored date font size unless it is exactly -1, in which case the
     * bubble_comment_text_size dimension in pixels is returned. For example, a stored 14.0 comes
     * back as is, while -1 falls back to the resource.
     */
    public static float getBubbleDateTextSize(Context context) {
        float value = CustomUIManager.getBubbleListInstance().getFloat("bubble_list_view_date_font_size");
        return (-1 != value) ? value : context.getResources().getDimension(R.dimen.bubble_comment_text_size);
    }

    /**
     * Uses the same -1 fallback as the date size, with bubble_content_text_size as the default;
     * the sent-size getter below shares that default.
     */
    public static float getBubbleReceivedTextSize(Context context) {
        float value = CustomUIManager.getBubbleListInstance().getFloat("bubble_list_view_received_subject_font_size");
        return (-1 != value) ? value : context.getResources().getDimension(R.dimen.bubble_content_text_size);
    }

    public static float getBubbleSentTextSize(Context context) {
        float value = CustomUIManager.getBubbleListInstance().getFloat("bubble_list_view_sent_subject_font_size");
        return (-1 != value) ? value : context.getResources().getDimension(R.dimen.bubble_content_text_size);
    }

}
