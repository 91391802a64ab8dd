/*
 * Holds the customisation settings for the conversation list (config type 1) as one shared
 * instance and works like the bubble-list config. saveUiConfig picks a file name,
 * saveListViewCustomUiData fills the header and typed entries from a CustomConfig, and save writes
 * them as XML. cacheRes turns the stored contact, subject and date font names back into Typefaces.
 */
package com.caltelix.msg.customui;

import android.content.Context;
import android.graphics.Typeface;

import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.ThemeUtils;

import java.util.HashMap;

public class CustomUIListConfig extends CustomUIConfig {

    /**
     * Typefaces for contact name, subject and date text, filled by cacheRes and null before it
     * runs.
     */
    public Typeface mContactTypeface;
    public Typeface mSubjectTypeface;
	public Typeface mDateTypeface;
    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static CustomUIListConfig INSTANCE;

    /**
     * Creates the inherited info and data map only when they are missing, and tags the config as
     * type 1, the list type in CustomUIManager.
     */
    private CustomUIListConfig() {
        if (mConfigInfo == null) {
            mConfigInfo = new UIConfig.ConfigInfo();
        }
        if (mConfigDataMap == null) {
            mConfigDataMap = new HashMap<>();
        }
        mCustomConfigType = 1;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CustomUIListConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CustomUIListConfig();
        }
        return INSTANCE;
    }

    @Override
    protected void cacheRes(Context context) {
        // Superclass resources are cached first; the font entries are then read by the same keys
        // that saveListViewCustomUiData writes.
        super.cacheRes(context);
        String contactCollecionName = getString("list_view_contact_font_collection");
        String contactFamilyName = getString("list_view_contact_font_family");
        String subCollecionName = getString("list_view_subject_font_collection");
        String subFamilyName = getString("list_view_subject_font_family");
		String dateCollecionName = getString("list_view_date_font_collection");
        String dateFamilyName = getString("list_view_date_font_family");

        mContactTypeface = MessageUtils.getTypeface(context, contactCollecionName, contactFamilyName);
        mSubjectTypeface = MessageUtils.getTypeface(context, subCollecionName, subFamilyName);
		mDateTypeface = MessageUtils.getTypeface(context, dateCollecionName, dateFamilyName);
    }

    @Override
    public String saveUiConfig(Context context, String name, CustomConfig customUIData) {
        // Unlike the bubble-list config, this does not reset the data first;
        // CustomUIManager.saveAndUseConfig does the reset before it calls here.
        String fileName = makeConfigFileName();
        return saveListViewCustomUiData(context, fileName, name, customUIData);
    }

    @Override
    public boolean save(Context context) {
        boolean result;
        // Writing requires a file name, header info and a non-empty entry map; otherwise false is
        // returned and no file is written.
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
        // Only replaces the value of an existing entry; an unknown name returns false and the map
        // is left unchanged.
        if (!mConfigDataMap.isEmpty() && mConfigDataMap.get(name) != null) {
            mConfigDataMap.get(name).mValue = value;
            result = true;
        }
        return result;
    }

    private String saveListViewCustomUiData(Context context, String fileName, String configName, CustomConfig customUIData) {
        // File name, type and header are set before the entries so that save sees mXmlFileName.
        // The header holds the config name, app version name, current theme, an empty string and
        // the current time in milliseconds.
        setConfigFilename(fileName);
        setCustomConfigType(1);
        setConfigInfo(configName, CommonLib.getVersionName(context),
                ThemeUtils.getCurrentTheme(context), "", System.currentTimeMillis());
        // The list stores avatar, background and divider settings, plus size, collection, family,
        // type and color for each of subject, contact and date. There is no bubble-mode entry
        // here.
        addConfigData("avatar_size", TYPE_INT, String.valueOf(customUIData.getAvatarSize()));
        addConfigData("is_image_bg", TYPE_BOOL, String.valueOf(customUIData.isImageBackground()));
        addConfigData("bg_color", TYPE_COLOR, customUIData.getBackgroundColorString());
        addConfigData("bg_image_portail", TYPE_STRING, customUIData.getBackgroundVerticImagePath());
        addConfigData("bg_image_landscape", TYPE_STRING, customUIData.getBackgroundHorizontalImagePath());
        addConfigData("list_view_divider_color", TYPE_COLOR, customUIData.getDividerColorString());
        addConfigData("list_view_subject_font_size", TYPE_FLOAT, String.valueOf(customUIData.getSubjectFontSize()));
        addConfigData("list_view_subject_font_collection", TYPE_STRING, customUIData.getSubjectFontCollectionName());
        addConfigData("list_view_subject_font_family", TYPE_STRING, customUIData.getSubjectFontFamilyName());
        addConfigData("list_view_subject_font_type", TYPE_INT, String.valueOf(customUIData.getSubjectFontType()));
        addConfigData("list_view_subject_font_color", TYPE_COLOR, customUIData.getSubjectFontColorString());
        addConfigData("list_view_contact_font_size", TYPE_FLOAT, String.valueOf(customUIData.getContactFontSize()));
        addConfigData("list_view_contact_font_collection", TYPE_STRING, customUIData.getContactFontCollectionName());
        addConfigData("list_view_contact_font_family", TYPE_STRING, customUIData.getContactFontFamilyName());
        addConfigData("list_view_contact_font_type", TYPE_INT, String.valueOf(customUIData.getContactFontType()));
        addConfigData("list_view_contact_font_color", TYPE_COLOR, customUIData.getContactFontColorString());
        addConfigData("list_view_date_font_size", TYPE_FLOAT, String.valueOf(customUIData.getDateFontSize()));
        addConfigData("list_view_date_font_collection", TYPE_STRING, customUIData.getDateFontCollectionName());
        addConfigData("list_view_date_font_family", TYPE_STRING, customUIData.getDateFontFamilyName());
        addConfigData("list_view_date_font_type", TYPE_INT, String.valueOf(customUIData.getDateFontType()));
        addConfigData("list_view_date_font_color", TYPE_COLOR, customUIData.getDateFontColorString());
        // Gives back the file name only when the XML write succeeded, otherwise null.
        return (save(context) == false) ? null : fileName;
    }
}
