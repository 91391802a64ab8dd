/*
 * Holds one process-wide config for the single-message screens and, on save, copies a
 * CustomConfig's message settings into it as typed key/value entries before writing them to a
 * newly named file. The inherited info and data map are created here only when they are still null
 * after the superclass constructor has run, so a save always has somewhere to put its entries.
 */
package com.caltelix.msg.customui;

import android.content.Context;

import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.util.ThemeUtils;

import java.util.HashMap;

/**
 * Custom look of the single-message screens (type 3): message body and status fonts, avatar size
 * and background. ThemeManager reads the font keys; ViewSms/ViewMms store their zoomed sizes.
 */
public class CustomUIMessageConfig extends CustomUIConfig {

    /**
     * The single instance. It is created lazily under the class lock by getInstance, so every
     * caller shares the same config state.
     */
    private static CustomUIMessageConfig INSTANCE;

    private CustomUIMessageConfig() {
        if (mConfigInfo == null) {
            mConfigInfo = new UIConfig.ConfigInfo();
        }
        if (mConfigDataMap == null) {
            mConfigDataMap = new HashMap<String, UIConfig.ConfigData>();
        }
        // Type 3 is the message config, matching getCurrentCustom(3) and setCustomConfigType(3).
        mCustomConfigType = 3;
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each build a
     * separate instance.
     */
    public static synchronized CustomUIMessageConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CustomUIMessageConfig();
        }
        return INSTANCE;
    }

    /**
     * Fills the shared instance and saves it, returning the new file name, or null when save
     * reports a failure.
     */
    @Override
    public String saveUiConfig(Context context, String name, CustomConfig customUIData) {
        // A fresh file name is made for each save, so saving again writes another file rather than
        // overwriting the last one.
        String fileName = makeConfigFileName();
        setConfigFilename(fileName);
        setCustomConfigType(3);
        // The header gets the given name, the app's version name, the current theme, an empty
        // string and the time of the save in milliseconds.
        setConfigInfo(name, CommonLib.getVersionName(context),
                ThemeUtils.getCurrentTheme(context), "", System.currentTimeMillis());
        // Each value is stored as a string together with its declared type (TYPE_INT, TYPE_BOOL,
        // TYPE_COLOR, TYPE_FLOAT or TYPE_STRING), so whoever reads the file has to parse it back
        // by that type.
        addConfigData("avatar_size", TYPE_INT, String.valueOf(customUIData.getAvatarSize()));
        addConfigData("is_image_bg", TYPE_BOOL, String.valueOf(customUIData.isImageBackground()));
        addConfigData("bg_color", TYPE_COLOR, customUIData.getBackgroundColorString());
        addConfigData("bg_image_portail", TYPE_STRING, customUIData.getBackgroundVerticImagePath());
        addConfigData("bg_image_landscape", TYPE_STRING, customUIData.getBackgroundHorizontalImagePath());
        addConfigData("message_body_font_size", TYPE_FLOAT, String.valueOf(customUIData.getMessageFontSize()));
        addConfigData("message_body_font_collection", TYPE_STRING, customUIData.getMessageFontCollectionName());
        addConfigData("message_body_font_family", TYPE_STRING, customUIData.getMessageFontFamilyName());
        addConfigData("message_body_font_type", TYPE_INT, String.valueOf(customUIData.getMessageFontType()));
        addConfigData("message_body_font_color", TYPE_COLOR, customUIData.getMessageFontColorString());
        addConfigData("message_status_font_size", TYPE_FLOAT, String.valueOf(customUIData.getStatusFontSize()));
        addConfigData("message_status_font_collection", TYPE_STRING, customUIData.getStatusFontCollectionName());
        addConfigData("message_status_font_family", TYPE_STRING, customUIData.getStatusFontFamilyName());
        addConfigData("message_status_font_type", TYPE_INT, String.valueOf(customUIData.getStatusFontType()));
        addConfigData("message_status_font_color", TYPE_COLOR, customUIData.getStatusFontColorString());
        return save(context) ? fileName : null;
    }
}
