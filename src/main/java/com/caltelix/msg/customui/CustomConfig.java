/*
 * Holds a messaging UI customisation: seven font settings, three background settings, a divider
 * color and an avatar size, plus bubble-or-list mode. Each setting object records whether any of
 * its setters ran, while its init method loads values without raising that flag, so values loaded
 * through init are told apart from values set later. IsChange ORs all those flags with the
 * bubble-mode flag, and cloneChangedField builds a config holding only the changed setting
 * objects. The get methods on the outer class forward to the matching setting object, which turns
 * an empty color into white and a zero font size into -1.
 */
package com.caltelix.msg.customui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.internal.util.HexDump;

public class CustomConfig {

    /**
     * Font settings, one per text area; each is an inner instance tied to this config, and
     * cloneChangedField may share them by reference with another config.
     */
    public FontSettingData mSubjectFontSetting = new FontSettingData();
    public FontSettingData mLeftSubjectFontSetting = new FontSettingData();
    public FontSettingData mRightSubjectFontSetting = new FontSettingData();
    public FontSettingData mContactFontSetting = new FontSettingData();
    public FontSettingData mDateFontSetting = new FontSettingData();
    public FontSettingData mMessageFontSetting = new FontSettingData();
    public FontSettingData mStatusFontSetting = new FontSettingData();


    /**
     * Background settings; the outer accessors reach images and drawables only on
     * mBackgroundSetting, and only the color on the left and right ones.
     */
    public BackgroundSettingData mBackgroundSetting = new BackgroundSettingData();
    public BackgroundSettingData mLeftBackgroundSetting = new BackgroundSettingData();
    public BackgroundSettingData mRightBackgroundSetting = new BackgroundSettingData();
    public ColorSettingData mDividerSetting = new ColorSettingData();
    /**
     * Avatar size code, read through getAvatarSize and changed only by the three setAvatarSize
     * methods or its own init.
     */
    public AvatarSettingData mAvatarSetting = new AvatarSettingData();

    /**
     * Package-private, default 0x1, replaced through setConfigType.
     */
    int mCustomCfgType = 0x1;

    private boolean mIsBubble = true; // if mIsBubble is false, it's list mode.
    boolean mIsBubbleTypeChanged = false;  //when the mIsBubble is user changed, the flag is changed.
    
    /**
     * When true, cloneChangedField returns the given config object itself instead of building a
     * new one; IsChange does not look at it.
     */
    private boolean mIsUserDefined = false;

    /**
     * Stores a color as a string; mIsChange is protected so BackgroundSettingData setters raise
     * this same flag.
     */
    public class ColorSettingData {
        protected boolean mIsChange = false;
        protected String mColor = "";

        public boolean isChanged() {
            return mIsChange;
        }

        /**
         * Packs the four channels with Color.argb and writes that int as hex; e.g. alpha 255, r
         * 255, g 0, b 0 gives 0xFFFF0000 and so "#FFFF0000". Channel values are not range-checked
         * here.
         */
        public void setColor(int alpha, int r, int g, int b) {
            mIsChange = true;
            int ri;
            ri = Color.argb(alpha, r, g, b);
            mColor = "#"
                    + HexDump.toHexString(ri);
        }

        /**
         * Stores the string unchecked; a bad format only surfaces when getColor calls
         * Color.parseColor, which throws IllegalArgumentException.
         */
        public void setColorString(String color) {
            mIsChange = true;
            mColor = color;
        }

        /**
         * A null or empty string yields opaque white; any other value goes through
         * Color.parseColor.
         */
        public int getColor() {
            return TextUtils.isEmpty(mColor) ? Color.WHITE : Color.parseColor(mColor);
        }

        public String getColorString() {
            return mColor;
        }

        /**
         * Loads a value without setting mIsChange, so IsChange and cloneChangedField treat it as
         * unchanged.
         */
        public void init(String color) {
            mColor = color;
        }

    }

    /**
     * Adds image-background data to a color; the color and the change flag come from
     * ColorSettingData.
     */
    public class BackgroundSettingData extends ColorSettingData {
        private boolean mIsImg = false;
        private String mVerticImgPath = "";
        private String mHorizontalImgPath = "";
        private Drawable mHorizontalImgDrawale;
        private Drawable mVerticImgDrawale;

        /**
         * The drawable setters leave mIsChange alone, unlike the path and image-flag setters, so
         * swapping a drawable by itself does not count as a change.
         */
        public Drawable getVerticImgDrawale() {
            return mVerticImgDrawale;
        }

        public void setVerticImgDrawale(Drawable mVerticImgDrawale) {
            this.mVerticImgDrawale = mVerticImgDrawale;
        }

        public Drawable getHorizontalImgDrawale() {
            return mHorizontalImgDrawale;
        }

        public void setHorizontalImgDrawale(Drawable mHorizontalImgDrawale) {
            this.mHorizontalImgDrawale = mHorizontalImgDrawale;
        }

        /**
         * Null and empty both come back as the empty string, so callers can use the path without a
         * null check.
         */
        public String getVerticImagePath() {
            return TextUtils.isEmpty(mVerticImgPath) ? "" : mVerticImgPath;
        }

        public void setVerticlImagePath(String string) {
            mIsChange = true;
            mVerticImgPath = string;
        }

        public String getHorizontalImagePath() {
            return TextUtils.isEmpty(mHorizontalImgPath) ? "" : mHorizontalImgPath;
        }

        public void setHorizontalImagePath(String string) {
            mIsChange = true;
            mHorizontalImgPath = string;
        }

        public boolean isImage() {
            return mIsImg;
        }

        /**
         * Raises the change flag even when isImg equals the current value.
         */
        public void setIsImage(boolean isImg) {
            mIsImg = isImg;
            mIsChange = true;
        }

        /**
         * Loads color, both paths, the image flag and both drawables at once without touching
         * mIsChange; bgLand becomes the horizontal path and bgPort the vertical one.
         */
        public void init(boolean isImageBg, String bgColor, String bgLand, String bgPort,
                Drawable horizontalImgDrawale, Drawable verticImgDrawale) {
            mIsImg = isImageBg;
            mVerticImgPath = bgPort;
            mHorizontalImgPath = bgLand;
            mColor = bgColor;
            mHorizontalImgDrawale = horizontalImgDrawale;
            mVerticImgDrawale = verticImgDrawale;
        }
    }

    /**
     * Font values for one text area. It keeps its own private mIsChange, separate from
     * ColorSettingData's, and stores its color as a string the same way.
     */
    public class FontSettingData {
        private boolean mIsChange = false;
        private Typeface mFontTypeface = null;
        /**
         * -1 is the initial size; getFontSize also reports a stored 0 as -1.
         */
        private float mFontSize = -1;
        private String mFontCollectionName = "";
        private String mFontFamilyName = "";

        /**
         * Stays -1 until setFontType or init supplies a value, which is stored as given.
         */
        private int mFontType = -1;
        private String mFontColor = "";

        public boolean isChanged() {
            return mIsChange;
        }

        /**
         * Builds a fresh ColorSettingData on every call; because setColorString raises its flag,
         * the result always reports isChanged true, and editing it does not change mFontColor.
         */
        public ColorSettingData getFontColorSetting() {
            ColorSettingData setting = new ColorSettingData();
            setting.setColorString(mFontColor);
            return setting;
        }

        public void setFontCollectionName(String name) {
            mIsChange = true;
            mFontCollectionName = name;
        }

        public String getFontCollectionName() {
            return mFontCollectionName;
        }

        public void setFontType(int type) {
            mIsChange = true;
            mFontType = type;
        }

        public int getFontType() {
            return mFontType;
        }

        public void setFontFamilyName(String name) {
            mIsChange = true;
            mFontFamilyName = name;
        }

        public String getFontFamilyName() {
            return mFontFamilyName;
        }

        public void setFontTypeface(Typeface typeface) {
            mIsChange = true;
            mFontTypeface = typeface;
        }

        public Typeface getFontTypeFace() {
            return mFontTypeface;
        }

        public void setFontColorString(String color) {
            mIsChange = true;
            mFontColor = color;
        }

        /**
         * Same rule as ColorSettingData.getColor: empty gives white, anything else is parsed and
         * may throw.
         */
        public int getFontColor() {
            return TextUtils.isEmpty(mFontColor) ? Color.WHITE : Color.parseColor(mFontColor);
        }

        public String getFontColorString() {
            return mFontColor;
        }

        /**
         * Takes an int and widens it to float; e.g. 14 is stored as 14.0f.
         */
        public void setFontSize(int size) {
            mIsChange = true;
            mFontSize = size;
        }

        /**
         * A size of 0 is reported as -1, so 0 and the initial value look the same to callers; e.g.
         * setFontSize(0) then getFontSize() gives -1.
         */
        public float getFontSize() {
            return 0 == mFontSize ? -1 : mFontSize;
        }

        /**
         * Bulk load without raising mIsChange. The parameter named Color hides
         * android.graphics.Color inside this method; it is stored as the color string.
         */
        public void init(String fontCollection, String fontFamily, int fontType, float size,
                String Color) {
            mFontCollectionName = fontCollection;
            mFontFamilyName = fontFamily;
            mFontType = fontType;
            mFontSize = size;
            mFontColor = Color;
        }

    }

    /**
     * Avatar size code: -1 until set; the three setters store 0, 1 and 2 and raise mIsChange,
     * while init stores any int without raising it.
     */
    public class AvatarSettingData {
        private boolean mIsChange = false;
        private int mSize = -1;

        public boolean isChanged() {
            return mIsChange;
        }

        public void setSizeSmall() {
            mIsChange = true;
            mSize = 0;
        }

        public void setSizeNormal() {
            mIsChange = true;
            mSize = 1;
        }

        public void setSizeZero() {
            mIsChange = true;
            mSize = 2;
        }

        public int getSize() {
            return mSize;
        }

        public void init(int avatarSize) {
            mSize = avatarSize;
        }

    }

    /**
     * True when any of the twelve setting objects has run a setter or setBubbleMode was ever
     * called; mIsUserDefined and mCustomCfgType do not affect it. Evaluation stops at the first
     * true operand.
     */
    public boolean IsChange() {
        return mAvatarSetting.isChanged() ||
        mSubjectFontSetting.isChanged() ||
        mLeftSubjectFontSetting.isChanged() ||
        mRightSubjectFontSetting.isChanged() ||
        mContactFontSetting.isChanged() ||
        mDateFontSetting.isChanged() ||
        mLeftBackgroundSetting.isChanged() ||
        mRightBackgroundSetting.isChanged() ||
        mDividerSetting.isChanged() ||
        mBackgroundSetting.isChanged() || 
        mIsBubbleTypeChanged || 
        mMessageFontSetting.isChanged() || 
        mStatusFontSetting.isChanged();
    }

    public void setConfigType(int type) {
        mCustomCfgType = type;
    }

    public void setAvatarSizeSmall() {
        mAvatarSetting.setSizeSmall();
    }

    public void setAvatarSizeNormal() {
        mAvatarSetting.setSizeNormal();
    }

    public void setAvatarSizeZero() {
        mAvatarSetting.setSizeZero();
    }

    /**
     * Returns the raw code: -1 unset, 0 from setAvatarSizeSmall, 1 from setAvatarSizeNormal, 2
     * from setAvatarSizeZero, or whatever init stored.
     */
    public int getAvatarSize() {
        return mAvatarSetting.getSize();
    }

    public boolean getIsBubbleMode() {
        return mIsBubble;
    }

    /**
     * Marks bubble mode changed even when s equals the current mode, and nothing in this class
     * clears that flag again.
     */
    public void setBubbleMode(boolean s) {
        mIsBubbleTypeChanged = true;
        mIsBubble = s;
    }
    
    
    public boolean isIsUserDefined() {
        return mIsUserDefined;
    }

    public void setIsUserDefined(boolean isUserDefined) {
        mIsUserDefined = isUserDefined;
    }

    /**
     * The accessors from here to setHorizontalDrawable all act on mBackgroundSetting.
     */
    public boolean isImageBackground() {
        return mBackgroundSetting.isImage();
    }

    public int getBackgroundColor() {
        return mBackgroundSetting.getColor();
    }

    public String getBackgroundColorString() {
        return mBackgroundSetting.getColorString();
    }

    public String getBackgroundVerticImagePath() {
        return mBackgroundSetting.getVerticImagePath();
    }

    public void setBackgroundVerticlImagePath(String path) {
        mBackgroundSetting.setVerticlImagePath(path);
    }

    public String getBackgroundHorizontalImagePath() {
        return mBackgroundSetting.getHorizontalImagePath();
    }

    public void setBackgroundHorizontalImagePath(String path) {
        mBackgroundSetting.setHorizontalImagePath(path);
    }
    
    public Drawable getVerticImageDrawable(){
        return mBackgroundSetting.getVerticImgDrawale();
    }
    
    /**
     * Setting a drawable here leaves IsChange unaffected, because the drawable setters do not
     * raise mIsChange.
     */
    public void setVerticImageDrawable(Drawable  bgImg){
        mBackgroundSetting.setVerticImgDrawale(bgImg);
    }
   
    public Drawable getHorizontalDrawable(){
        return mBackgroundSetting.getHorizontalImgDrawale();
    }
    
    public void setHorizontalDrawable(Drawable  bgImg){
        mBackgroundSetting.setHorizontalImgDrawale(bgImg);
    }

    public int getDividerColor() {
        return mDividerSetting.getColor();
    }

    public String getDividerColorString() {
        return mDividerSetting.getColorString();
    }

    /**
     * The left background is written through setReceivedBackgroundColorString and the right one
     * through setSentBackgroundColorString.
     */
    public int getLeftBackgroundColor() {
        return mLeftBackgroundSetting.getColor();
    }

    /**
     * Raises the left background's change flag; the string is not checked until
     * getLeftBackgroundColor parses it.
     */
    public void setReceivedBackgroundColorString(String color) {
        mLeftBackgroundSetting.setColorString(color);
    }

    public String getLeftBackgroundColorString() {
        return mLeftBackgroundSetting.getColorString();
    }

    public int getRightBackgroundColor() {
        return mRightBackgroundSetting.getColor();
    }

    public void setSentBackgroundColorString(String color) {
        mRightBackgroundSetting.setColorString(color);
    }

    public String getRightBackgroundColorString() {
        return mRightBackgroundSetting.getColorString();
    }

    /**
     * Getters for each font area follow one pattern: name, type, family and typeface come back as
     * stored, color falls back to white when empty, and size turns 0 into -1.
     */
    public String getSubjectFontCollectionName() {
        return mSubjectFontSetting.getFontCollectionName();
    }

    public int getSubjectFontType() {
        return mSubjectFontSetting.getFontType();
    }

    public String getSubjectFontFamilyName() {
        return mSubjectFontSetting.getFontFamilyName();
    }

    public Typeface getSubjectFontTypeFace() {
        return mSubjectFontSetting.getFontTypeFace();
    }

    public int getSubjectFontColor() {
        return mSubjectFontSetting.getFontColor();
    }

    public String getSubjectFontColorString() {
        return mSubjectFontSetting.getFontColorString();
    }

    public float getSubjectFontSize() {
        return mSubjectFontSetting.getFontSize();
    }
    
    /**
     * Message font getters; only getMessageFontColor can throw, when the stored string is not a
     * color Color.parseColor accepts.
     */
    public String getMessageFontCollectionName() {
        return mMessageFontSetting.getFontCollectionName();
    }

    public int getMessageFontType() {
        return mMessageFontSetting.getFontType();
    }

    public String getMessageFontFamilyName() {
        return mMessageFontSetting.getFontFamilyName();
    }

    public Typeface getMessageFontTypeFace() {
        return mMessageFontSetting.getFontTypeFace();
    }

    public int getMessageFontColor() {
        return mMessageFontSetting.getFontColor();
    }

    public String getMessageFontColorString() {
        return mMessageFontSetting.getFontColorString();
    }

    public float getMessageFontSize() {
        return mMessageFontSetting.getFontSize();
    }
    
    /**
     * Status font getters read mStatusFontSetting, which IsChange and cloneChangedField also
     * check.
     */
    public String getStatusFontCollectionName() {
        return mStatusFontSetting.getFontCollectionName();
    }

    public int getStatusFontType() {
        return mStatusFontSetting.getFontType();
    }

    public String getStatusFontFamilyName() {
        return mStatusFontSetting.getFontFamilyName();
    }

    public Typeface getStatusFontTypeFace() {
        return mStatusFontSetting.getFontTypeFace();
    }

    public int getStatusFontColor() {
        return mStatusFontSetting.getFontColor();
    }

    public String getStatusFontColorString() {
        return mStatusFontSetting.getFontColorString();
    }

    public float getStatusFontSize() {
        return mStatusFontSetting.getFontSize();
    }
    
    /**
     * Contact getters use the spelling getContactFontTypeface, as the date getters do, while the
     * other areas use getXxxFontTypeFace.
     */
    public String getContactFontCollectionName() {
        return mContactFontSetting.getFontCollectionName();
    }

    public int getContactFontType() {
        return mContactFontSetting.getFontType();
    }

    public String getContactFontFamilyName() {
        return mContactFontSetting.getFontFamilyName();
    }

    public Typeface getContactFontTypeface() {
        return mContactFontSetting.getFontTypeFace();
    }

    public int getContactFontColor() {
        return mContactFontSetting.getFontColor();
    }

    public String getContactFontColorString() {
        return mContactFontSetting.getFontColorString();
    }

    public float getContactFontSize() {
        return mContactFontSetting.getFontSize();
    }

    /**
     * Left and right subject settings are independent of mSubjectFontSetting; a change to one is
     * not reflected in the others.
     */
    public String getLeftSubjectFontCollectionName() {
        return mLeftSubjectFontSetting.getFontCollectionName();
    }

    public int getLeftSubjectFontType() {
        return mLeftSubjectFontSetting.getFontType();
    }

    public String getLeftSubjectFontFamilyName() {
        return mLeftSubjectFontSetting.getFontFamilyName();
    }

    public Typeface getLeftSubjectFontTypeFace() {
        return mLeftSubjectFontSetting.getFontTypeFace();
    }

    public int getLeftSubjectFontColor() {
        return mLeftSubjectFontSetting.getFontColor();
    }

    public String getLeftSubjectFontColorString() {
        return mLeftSubjectFontSetting.getFontColorString();
    }

    public float getLeftSubjectFontSize() {
        return mLeftSubjectFontSetting.getFontSize();
    }

    public String getRightSubjectFontCollectionName() {
        return mRightSubjectFontSetting.getFontCollectionName();
    }

    public int getRightSubjectFontType() {
        return mRightSubjectFontSetting.getFontType();
    }

    public String getRightSubjectFontFamilyName() {
        return mRightSubjectFontSetting.getFontFamilyName();
    }

    public Typeface getRightSubjectFontTypeFace() {
        return mRightSubjectFontSetting.getFontTypeFace();
    }

    public int getRightSubjectFontColor() {
        return mRightSubjectFontSetting.getFontColor();
    }

    public String getRightSubjectFontColorString() {
        return mRightSubjectFontSetting.getFontColorString();
    }

    public float getRightSubjectFontSize() {
        return mRightSubjectFontSetting.getFontSize();
    }

    /**
     * Date font getters; getDateFontSize returns -1 for both an unset size and a stored 0.
     */
    public String getDateFontCollectionName() {
        return mDateFontSetting.getFontCollectionName();
    }

    public int getDateFontType() {
        return mDateFontSetting.getFontType();
    }

    public String getDateFontFamilyName() {
        return mDateFontSetting.getFontFamilyName();
    }

    public Typeface getDateFontTypeface() {
        return mDateFontSetting.getFontTypeFace();
    }

    public int getDateFontColor() {
        return mDateFontSetting.getFontColor();
    }

    public String getDateFontColorString() {
        return mDateFontSetting.getFontColorString();
    }
    
    public float getDateFontSize() {
        return mDateFontSetting.getFontSize();
    }

    /**
     * Returns a new default config when originCustom is null. A user-defined origin is returned as
     * the same object, not copied. Otherwise each changed setting object is assigned by reference
     * into a fresh config, so later edits to it show in both configs, while unchanged ones stay at
     * new defaults. Bubble mode, its change flag, the config type and the user-defined flag are
     * not carried over in that branch.
     */
    public static CustomConfig cloneChangedField(CustomConfig originCustom) {
        CustomConfig copyCustom = new CustomConfig();
        if(null != originCustom) {
            if(originCustom.isIsUserDefined()) {//copy the user defined custom directly.
                copyCustom = originCustom;
            } else {
                // Each check is independent; e.g. if only the divider color and the message font
                // were set, just those two objects are shared and the other ten stay new.
                if(originCustom.mAvatarSetting.isChanged()) {
                    copyCustom.mAvatarSetting = originCustom.mAvatarSetting;
                }
                if(originCustom.mBackgroundSetting.isChanged()) {
                    copyCustom.mBackgroundSetting = originCustom.mBackgroundSetting;
                }
                if(originCustom.mContactFontSetting.isChanged()) {
                    copyCustom.mContactFontSetting = originCustom.mContactFontSetting;
                }
                if(originCustom.mDateFontSetting.isChanged()) {
                    copyCustom.mDateFontSetting = originCustom.mDateFontSetting;
                }
                if(originCustom.mDividerSetting.isChanged()) {
                    copyCustom.mDividerSetting = originCustom.mDividerSetting;
                }
                if(originCustom.mLeftBackgroundSetting.isChanged()) {
                    copyCustom.mLeftBackgroundSetting = originCustom.mLeftBackgroundSetting;
                }
                if(originCustom.mLeftSubjectFontSetting.isChanged()) {
                    copyCustom.mLeftSubjectFontSetting = originCustom.mLeftSubjectFontSetting;
                }
                if(originCustom.mMessageFontSetting.isChanged()) {
                    copyCustom.mMessageFontSetting = originCustom.mMessageFontSetting;
                }
                if(originCustom.mRightBackgroundSetting.isChanged()) {
                    copyCustom.mRightBackgroundSetting = originCustom.mRightBackgroundSetting;
                }
                if(originCustom.mRightSubjectFontSetting.isChanged()) {
                    copyCustom.mRightSubjectFontSetting = originCustom.mRightSubjectFontSetting;
                }
                if(originCustom.mStatusFontSetting.isChanged()) {
                    copyCustom.mStatusFontSetting = originCustom.mStatusFontSetting;
                }
                if(originCustom.mSubjectFontSetting.isChanged()) {
                    copyCustom.mSubjectFontSetting = originCustom.mSubjectFontSetting;
                }
            }

        }
       
       // The result may be the very object passed in, from the user-defined branch, so edits to it
       // can reach the caller's config.
       return copyCustom;
    }

}
