/*
 * Keeps one process-wide Cache object holding values that are loaded once and reused: string
 * preferences, per-type custom UI header maps and config names, resource ids mapped into other
 * packages, local and online theme data, contact sort-key sections and a letter-folding table for
 * the chosen languages. Most getters fill their field lazily on first use and return the stored
 * value afterwards. The matching reload methods reread the source and overwrite the field, so a
 * caller that changes a setting must call the reload for the new value to be seen. The three
 * PACKAGE_ constants pick which of the parallel per-type maps a call reads or fills.
 */
package com.caltelix.msg.cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.PackageResources;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.customui.CustomUIConfigHeader;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.ui.PickContactsActivity;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.util.ThemeUtils;
import com.caltelix.storage.LocalStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Cache {

    /**
     * Joins a resource id and a package name into a key for mPackageResourceIdMap; id 42 in
     * package "p" gives "42_p".
     */
    private static String        SEPARATOR                 = "_";

    private static Cache         mInstance                 = null;
    /**
     * Maps the upper-cased first letter of a contact sort key to the lowest index in mSortKeyArray
     * with that letter. Only setPersonSectionList writes it, and nothing here clears it, so
     * letters from an earlier run that no longer occur keep their old index.
     */
    public static final HashMap<String, Integer> mSectionContentMap        = new HashMap<String, Integer>();
    /**
     * Static, and replaced as a whole by setPersonArrayList; keeps the sort keys in the order the
     * contacts query returned them.
     */
    private static ArrayList<Person>    mSortKeyArray             = null;
    /**
     * Inner holder with one field, so each list element carries a single sort key.
     */
    private class Person{
        String sortKey;
    }
    
    /**
     * The only column queried; setPersonArrayList reads it back by this same name.
     */
    final static String[]    CONTACTS_PROJECTION       = { "sort_key" };
    
    /**
     * For these cached strings, a null or empty value means getStrSettings reads the preference
     * again on the next get.
     */
    private String            mDateFormatSetting        = null;
    private String            mDateAdjustmentSetting    = null;
    // map <sourceRId_packageName, converttedRId>
    private HashMap<String, Integer> mPackageResourceIdMap     = new HashMap<String, Integer>();
    private String            mCurrentThemeName         = null;
    /**
     * Keyed by a PACKAGE_ type; the value is that type's "current_custom" preference, or whatever
     * resetCurrentCustomConfig last stored.
     */
    private HashMap<Integer, String> mCustomConfigMap          = new HashMap<Integer, String>();
    private String            mCurrentMsgViewMode       = null;
    /**
     * One shared Calendar, created on first request and handed to every caller as the same object.
     */
    private Calendar          mCalendar                 = null;
    
    /**
     * Loaded only by reloadCurrentLangSupportEnable; false until then.
     */
    private boolean           mCurrentLangSupportEnable = false;
    /**
     * Null until reloadCurrentLangSupport runs; afterwards "" when language support is off,
     * otherwise the stored list of language names.
     */
    private String            mCurrentLangSupport       = null;
    /**
     * The same map instance is kept for the object's lifetime; reloadCurrentDiacriticalTable
     * clears it and refills it in place.
     */
    private HashMap<String, String> mCurrentDiacriticalTable  = new HashMap<String, String>();
    
    /**
     * One header map per PACKAGE_ type: list, bubble list and message respectively.
     */
    private HashMap<String, CustomUIConfigHeader> mCustomManagehashMap = new HashMap<String, CustomUIConfigHeader>();
    private HashMap<String, CustomUIConfigHeader> mCustomConManagehashMap = new HashMap<String, CustomUIConfigHeader>();
    private HashMap<String, CustomUIConfigHeader> mCustomMessageManagehashMap = new HashMap<String, CustomUIConfigHeader>();
    
    /**
     * Holds preinstalled themes first, then installed ones; null until the first scan.
     */
    private ArrayList<ThemeMetaInfo>  mLocalThemes              = null;
    /**
     * Holds package names of installed themes only, so preinstalled themes are not found by
     * isInstalledTheme.
     */
    private HashSet<String>           mLocalThemesIds           = null;
    
    /**
     * Theme name to metadata; null until the first getOnlineTheme call creates it.
     */
    private HashMap<String, OnlineThemeMetaInfo>  mOnlineThemes    = null;
    
    /**
     * Type codes passed as pkgType/type to the custom UI methods; any other value gets null or ""
     * back.
     */
    private static final int PACKAGE_MESSVE = 3;
    private static final int PACKAGE_LIST = 1;
    private static final int PACKAGE_BUBBLE_LIST = 2;
    /**
     * The constructor is private, so every instance comes from getInstance and all fields below
     * are shared by every caller.
     */
    private Cache() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create and keep their own instance.
     */
    public static synchronized Cache getInstance() {
        return (mInstance != null) ? mInstance : (mInstance = new Cache());
    }
    
    
    /**
     * Reads the sort_key column of every phone entry, ordered by
     * PickContactsActivity.getOrderKey(), into a new list of Person. Each row yields one entry, so
     * a contact with several numbers contributes several equal keys. Run it before
     * setPersonSectionList.
     */
    public void setPersonArrayList(final Context context){
        Cursor cursor = null;
        
        cursor = SqliteWrapper.query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CONTACTS_PROJECTION, null, null,
                PickContactsActivity.getOrderKey());
        ArrayList<Person> mPersonArray = new ArrayList<Person>();
        try{
            while(cursor.moveToNext()){
                String name = cursor.getString(cursor
                        .getColumnIndex("sort_key"));
                Person sortkey = new Person();
                sortkey.sortKey = name;
                mPersonArray.add(sortkey);
                
            }
        }finally{
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
        // Assigned only after every row is read; if reading throws, the previous list stays in
        // place.
        mSortKeyArray = mPersonArray;
    }
    
    public void setPersonSectionList(){
        // Walks from the last element down to index 0, so for each upper-cased first letter the
        // smallest index overwrites larger ones. Example: keys "amy","anna","ben","bob" give
        // A->0, B->2. Requires setPersonArrayList to have run first and every sort key to be
        // non-null and non-empty.
        for (int j = mSortKeyArray.size() - 1; j >= 0; j--) {
            String cName = mSortKeyArray.get(j).sortKey.toUpperCase()
                    .substring(0, 1);
            Cache.mSectionContentMap.put(cName, j);
        }
    }
    
    /**
     * Lazily scans on the first call and then returns the same list object, not a copy, until
     * updateLocalThemes replaces it.
     */
    public synchronized ArrayList<ThemeMetaInfo> getLocalThemes(Context context) {
        if(mLocalThemes == null){
            updateLocalThemes(context);
            return mLocalThemes;
        }
        else
            return mLocalThemes;
    }
    
    /**
     * Builds fresh collections rather than clearing the old ones, so a list returned earlier keeps
     * its old contents. Synchronized with the other theme methods, so readers never see the new
     * list while it is half filled.
     */
    public synchronized void updateLocalThemes(Context context) {
        mLocalThemesIds = new HashSet<String>();
        mLocalThemes = new ArrayList<ThemeMetaInfo>();
        
        // Preinstalled themes come first in the list, and their package names are not added to
        // mLocalThemesIds.
        ArrayList<ThemeMetaInfo> preinstalled = ThemeUtils.getPreInstalledTheme(context);
        mLocalThemes.addAll(preinstalled);
        
        ArrayList<ThemeMetaInfo> installed = ThemeUtils.getInstalledThemes(context);
        // A null installed list is skipped, leaving only the preinstalled themes.
        if(installed != null){
            for(ThemeMetaInfo x:installed){
                mLocalThemesIds.add(x.getPackageName());
                mLocalThemes.add(x);
            }
        }
    }
    
    /**
     * Starts a new thread on each call; because updateLocalThemes is synchronized, overlapping
     * rescans run one after another instead of interleaving.
     */
    public void asyncUpdateLocalThemes(final Context context, final Intent intent){
        new Thread() {
            @Override
            public void run() {
                  try {
                      // Only a broadcast whose EXTRA_UID equals the uid of the "com.caltelix.msg"
                      // shared user triggers a rescan. A missing extra or an unknown shared user
                      // throws here, and the catch turns that into a logged no-op.
                      int currentUid = (Integer) intent.getExtra(Intent.EXTRA_UID);
                      int caltelixUid = context.getPackageManager().getUidForSharedUser("com.caltelix.msg");
                      // A mismatched uid leaves the cached themes as they were.
                      if(caltelixUid == currentUid){
                          updateLocalThemes(context);
                      }
                  }
                  catch(Exception e) {
                      e.printStackTrace();
                  }
            }
           }.start();
    }
    
    /**
     * Returns false before the first scan, and for preinstalled themes even after one.
     */
    public synchronized boolean isInstalledTheme(String id) {
        return mLocalThemesIds == null ? false : mLocalThemesIds.contains(id);
    }
    
    /**
     * Returns srcStr when it has text; otherwise reads prefKey, falling back to defStr. A setting
     * whose value is "" is reread on every call, while any non-empty value is kept until the
     * matching reload method runs.
     */
    private String getStrSettings(Context context, String prefKey, String defStr, 
            String srcStr) {
        if(TextUtils.isEmpty(srcStr))
            return PreferenceHelper.getDefPref(context).getString(prefKey, defStr);
        else
            return srcStr;
    }
    
    /**
     * Always reads the preference, ignoring any cached value.
     */
    private String reloadStrSettings(Context context, String prefKey, String defStr) {
        return PreferenceHelper.getDefPref(context).getString(prefKey, defStr);
    }
    
    /**
     * Replaces only the map for the given type with the headers CustomUIManager returns for
     * pkgName; an unknown type changes nothing.
     */
    public void reloadCustomManageHashMap(String pkgName,int pkgtype){
        if(pkgtype == PACKAGE_LIST){
            mCustomManagehashMap = CustomUIManager.getCustomHeaderMap(pkgName);
        }else if(pkgtype == PACKAGE_BUBBLE_LIST){
            mCustomConManagehashMap = CustomUIManager.getCustomHeaderMap(pkgName);
        }else if(pkgtype == PACKAGE_MESSVE){
            mCustomMessageManagehashMap = CustomUIManager.getCustomHeaderMap(pkgName);
        }
    }
    
    /**
     * Loads a type's map when it is null or empty, then returns the stored map. The cache is keyed
     * by type only, so pkgName matters only when a load happens; later calls with another package
     * get the map already held. Unknown types return null.
     */
    public HashMap<String, CustomUIConfigHeader> getCustomManageHashMap(String pkgName, int pkgType){
        switch (pkgType) {
        case PACKAGE_LIST:
            if(mCustomManagehashMap == null || mCustomManagehashMap.isEmpty()){
                reloadCustomManageHashMap(pkgName, pkgType);
            }
            return mCustomManagehashMap;
        case PACKAGE_BUBBLE_LIST:
            if(mCustomConManagehashMap == null || mCustomConManagehashMap.isEmpty()){
                reloadCustomManageHashMap(pkgName, pkgType);
            }
            return mCustomConManagehashMap;
            
        case PACKAGE_MESSVE:
            if(mCustomMessageManagehashMap == null || mCustomMessageManagehashMap.isEmpty()){
                reloadCustomManageHashMap(pkgName, pkgType);
            }
            return mCustomMessageManagehashMap;
            
        default:
            break;
        }
        return null;
    }
    /**
     * With a default of "", an unset adjustment is read from preferences again on every call.
     */
    public String getDateAdjustment(Context context) {
        mDateAdjustmentSetting = getStrSettings(context, 
                "pref_key_date_adjustment", "", mDateAdjustmentSetting);
        return mDateAdjustmentSetting;
    }

    public void reloadDateAdjustment(Context context) {
        mDateAdjustmentSetting = reloadStrSettings(context, 
                "pref_key_date_adjustment", "");
    }
    
    /**
     * An unset preference yields "0", which is then cached as non-empty.
     */
    public String getDateFormatSetting(Context context) {
        mDateFormatSetting = getStrSettings(context, 
                "pref_key_date_format", "0", mDateFormatSetting);
        return mDateFormatSetting;
    }

    /**
     * Uses "" as the default, unlike the getter; if the preference is unset, the next
     * getDateFormatSetting call sees "" and rereads it with "0".
     */
    public void reloadDateFormatSetting(Context context) {
        mDateFormatSetting = reloadStrSettings(context, 
                "pref_key_date_format", "");
    }
    
    /**
     * Maps a resource id to the id of the resource with the same entry name and type in the
     * package that PackageResources gives for pkgType, caching the result under "id_package". For
     * id 42 and package "p", the first call resolves and stores "42_p", and later calls return the
     * stored int.
     */
    public int getConverttedResourceId(int id, int pkgType) throws Resources.NotFoundException {
        String packageName = PackageResources.getInstance().getPackageContext(pkgType).getPackageName();
        String key = String.valueOf(id) + SEPARATOR + packageName;
        int converttedId = 0;
        if (!mPackageResourceIdMap.containsKey(key)) {
            // Look the resource up by entry name and type in the target package
            String name = PackageResources.getInstance().getResourceEntryName(id);
            String type = PackageResources.getInstance().getResourceTypeName(id);

            converttedId = PackageResources.getInstance().getPackageContext(pkgType)
                    .getResources().getIdentifier(name, type, packageName);
            // getIdentifier returns 0 when no match exists; that 0 is cached too, so a missing
            // resource is not looked up again.
            mPackageResourceIdMap.put(key, converttedId);
        } else {
            converttedId = mPackageResourceIdMap.get(key).intValue();
        }
        return converttedId;
    }

    /**
     * Same mapping as the overload above, but the target package is named directly.
     * createPackageContext throws NameNotFoundException for a package that is not installed, and
     * then nothing is cached.
     */
    public int getConverttedResourceId(Context c, String packageName, int id)
            throws PackageManager.NameNotFoundException {
        String key = String.valueOf(id) + SEPARATOR + packageName;

        int converttedId = 0;
        if (!mPackageResourceIdMap.containsKey(key)) {
            // Look the resource up by entry name and type in the target package
            Context pkgContext = c.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            String name = PackageResources.getInstance().getResourceEntryName(id);
            String type = PackageResources.getInstance().getResourceTypeName(id);

            converttedId = pkgContext.getResources().getIdentifier(name, type, packageName);
            mPackageResourceIdMap.put(key, converttedId);
        } else {
            converttedId = mPackageResourceIdMap.get(key).intValue();
        }
        return converttedId;
    }
    
    /**
     * An empty default means an unset theme name is reread on every call.
     */
    public String getCurrentThemeName(Context context) {
        mCurrentThemeName = getStrSettings(context, 
                "pref_key_theme", "", mCurrentThemeName);
        return mCurrentThemeName;
    }
    
    public void reloadCurrentThemeName(Context context) {
        mCurrentThemeName = reloadStrSettings(context, 
                "pref_key_theme", "");
    }
    
    /**
     * Answers from mCustomConfigMap when the type is present, otherwise reads "current_custom"
     * from the type's own preference file and stores it. An empty result is stored as well, so it
     * is not read again.
     */
    public String getCurrentCustomConfig(Context context, int type) {
        if (mCustomConfigMap.containsKey(type)) {
            return mCustomConfigMap.get(type);
        }
        else {
            String prefName = null;
            switch (type) {

            case PACKAGE_LIST:
                prefName = "CUSTOM_UI_TYPE_LIST";
                break;
            case PACKAGE_BUBBLE_LIST:
                prefName = "CUSTOM_UI_TYPE_BUBBLE_LIST";
                break;
            case PACKAGE_MESSVE:
                prefName = "CUSTOM_UI_TYPE_MESSAGE";
                break;
            default:
                // An unknown type returns "" without storing anything.
                return "";
            }
            final SharedPreferences prefs = context.getSharedPreferences(prefName,
                    Context.MODE_PRIVATE);
            String value = prefs.getString("current_custom", "");
            mCustomConfigMap.put(Integer.valueOf(type), value);
            return value;
        }
    }

    /**
     * Changes only the in-memory value; the preference file is left as it was, so a new process
     * reads the old one.
     */
    public void resetCurrentCustomConfig(int type, String value) {
        mCustomConfigMap.put(Integer.valueOf(type), value);
    }
    
    /**
     * The default "conversation" is non-empty, so after the first read the value stays cached
     * until reloadCurrentMsgViewMode runs.
     */
    public String getCurrentMsgViewMode(Context context) {
    	mCurrentMsgViewMode = getStrSettings(context, 
    			"pref_key_msg_view", 
                "conversation",
                mCurrentMsgViewMode);
        return mCurrentMsgViewMode;
    }
    
    public void reloadCurrentMsgViewMode(Context context) {
    	mCurrentMsgViewMode = reloadStrSettings(context, 
	    		"pref_key_msg_view", 
	    		"conversation");
    }
    
    /**
     * The time is fixed when the instance is created, and any caller that sets fields on it
     * changes what later callers see.
     */
    public Calendar getCalendarInstance() {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        return mCalendar;
    }
    
    /**
     * The context is not used; the result is whatever reloadCurrentLangSupportEnable last loaded,
     * or false before that.
     */
    public boolean getCurrentLangSupportEnable(Context context) {
        return mCurrentLangSupportEnable;
    }
    
 /**
  * On the first call, updateOnlineThemeData creates the map already holding this name, so the
  * lookup below finds it. Other names are loaded from LocalStorage once and stored; if loadTheme
  * returns null, that null is stored and returned on later calls without loading again.
  */
 public OnlineThemeMetaInfo getOnlineTheme(String selectedAssetThemeName) {
        
        if(mOnlineThemes == null) 
            updateOnlineThemeData(selectedAssetThemeName);
        
        if(mOnlineThemes.containsKey(selectedAssetThemeName)){
            return  mOnlineThemes.get(selectedAssetThemeName);
        }
        else{
            OnlineThemeMetaInfo theme = LocalStorage.getInstance().loadTheme(selectedAssetThemeName);
            mOnlineThemes.put(selectedAssetThemeName, theme);
            return theme;
        }
 }
 
 /**
  * Replaces any existing map with one holding only the given theme.
  */
 private void updateOnlineThemeData(String selectedAssetThemeName){
     mOnlineThemes = new HashMap<String, OnlineThemeMetaInfo>();
     OnlineThemeMetaInfo theme = LocalStorage.getInstance().loadTheme(selectedAssetThemeName);
     mOnlineThemes.put(selectedAssetThemeName, theme);
 }

    /**
     * Run this before reloadCurrentLangSupport, which reads the flag set here.
     */
    public void reloadCurrentLangSupportEnable(Context context) {
        mCurrentLangSupportEnable = PreferenceHelper.getDefPref(context).getBoolean(
                "pref_key_enable_lang_support", false);
    }
    
    /**
     * When the flag is off, the list becomes "" and every contains check in
     * reloadCurrentDiacriticalTable fails, leaving the table empty.
     */
    public void reloadCurrentLangSupport(Context context) {
        if (!mCurrentLangSupportEnable)
            mCurrentLangSupport = "";
        else
            mCurrentLangSupport = reloadStrSettings(context, 
                "pref_key_list_lang_support", "");
    }
    
    /**
     * Returns the live map, not a copy, so a later reload changes what the caller holds.
     */
    public HashMap<String, String> getCurrentDiacriticalTable() {
        return mCurrentDiacriticalTable;
    }
    
    /**
     * Clears the table, then adds the letter mappings of each language whose name appears in the
     * setting. Matching uses contains, so a setting naming several languages, such as
     * "Czech,Polish", merges their blocks. Where blocks share a key, put keeps the later value,
     * and for the shared keys here the value is the same; "É" maps to "E" in the Czech, French,
     * Portuguese, Spanish and Italian blocks alike.
     */
    public void reloadCurrentDiacriticalTable(Context context) {
        mCurrentDiacriticalTable.clear();
        Log.v("Cache", "reloadCurrentDiacriticalTable is CALLED!!!");
        // Must come first: it sets mCurrentLangSupport, which is null before any reload and is
        // tested by every block below.
        reloadCurrentLangSupport(context);
        
        if (mCurrentLangSupport.contains("Czech")) { // Czech
            // Czech Upper Case
            mCurrentDiacriticalTable.put("Á", "A");
            mCurrentDiacriticalTable.put("Č", "C");
            mCurrentDiacriticalTable.put("Ď", "D");
            mCurrentDiacriticalTable.put("É", "E");
            mCurrentDiacriticalTable.put("Ě", "E");
            mCurrentDiacriticalTable.put("Í", "I");
            mCurrentDiacriticalTable.put("Ň", "N");
            mCurrentDiacriticalTable.put("Ó", "O");
            mCurrentDiacriticalTable.put("Ř", "R");
            mCurrentDiacriticalTable.put("Š", "S");
            mCurrentDiacriticalTable.put("Ť", "T");
            mCurrentDiacriticalTable.put("Ú", "U");
            mCurrentDiacriticalTable.put("Ů", "U");
            mCurrentDiacriticalTable.put("Ý", "Y");
            mCurrentDiacriticalTable.put("Ž", "Z");
            
            // Czech Lower Case
            mCurrentDiacriticalTable.put("á", "a");
            mCurrentDiacriticalTable.put("č", "c");
            mCurrentDiacriticalTable.put("ď", "d");
            mCurrentDiacriticalTable.put("é", "e");
            mCurrentDiacriticalTable.put("ě", "e");
            mCurrentDiacriticalTable.put("í", "i");
            mCurrentDiacriticalTable.put("ň", "n");
            mCurrentDiacriticalTable.put("ó", "o");
            mCurrentDiacriticalTable.put("ř", "r");
            mCurrentDiacriticalTable.put("š", "s");
            mCurrentDiacriticalTable.put("ť", "t");
            mCurrentDiacriticalTable.put("ú", "u");
            mCurrentDiacriticalTable.put("ů", "u");
            mCurrentDiacriticalTable.put("ý", "y");
            mCurrentDiacriticalTable.put("ž", "z");
        }
        // Greek letters map to Latin transliterations, some of two letters such as "TH" or "ps",
        // so text folded with this table can change length.
        if (mCurrentLangSupport.contains("Greek")) { // Greek
            // Greek Upper Case
            mCurrentDiacriticalTable.put("\u0391", "A"); // Α, α
            mCurrentDiacriticalTable.put("\u0392", "B"); // Β, β
            mCurrentDiacriticalTable.put("\u0393", "G"); // Γ, γ
            mCurrentDiacriticalTable.put("\u0394", "D"); // Δ, δ
            mCurrentDiacriticalTable.put("\u0395", "E"); // Ε, ε
            mCurrentDiacriticalTable.put("\u0396", "Z"); // Ζ, ζ
            mCurrentDiacriticalTable.put("\u0397", "H"); // Η, η
            mCurrentDiacriticalTable.put("\u0398", "TH"); // Θ, θ
            mCurrentDiacriticalTable.put("\u0399", "I"); // Ι, ι
            mCurrentDiacriticalTable.put("\u039A", "K"); // Κ, κ
            mCurrentDiacriticalTable.put("\u039B", "L"); // Λ, λ
            mCurrentDiacriticalTable.put("\u039C", "M"); // Μ, μ
            mCurrentDiacriticalTable.put("\u039D", "N"); // Ν, ν
            mCurrentDiacriticalTable.put("\u03B1", "a"); // Α, α
            mCurrentDiacriticalTable.put("\u039E", "X"); // Ξ, ξ
            mCurrentDiacriticalTable.put("\u039F", "O"); // Ο, ο
            mCurrentDiacriticalTable.put("\u03A0", "P"); // Π, π
            mCurrentDiacriticalTable.put("\u03A1", "R"); // Ρ, ρ
            mCurrentDiacriticalTable.put("\u03A3", "S"); // Σ, σ
            mCurrentDiacriticalTable.put("\u03A4", "T"); // Τ, τ
            mCurrentDiacriticalTable.put("\u03A5", "U"); // Υ, υ
            mCurrentDiacriticalTable.put("\u03A6", "PH"); // Φ, φ
            mCurrentDiacriticalTable.put("\u03A7", "CH"); // Χ, χ
            mCurrentDiacriticalTable.put("\u03A8", "PS"); // Ψ, ψ
            mCurrentDiacriticalTable.put("\u03A9", "O"); // Ω, ω
            
            // Greek Lower Case
            mCurrentDiacriticalTable.put("\u03B1", "a"); // Α, α
            mCurrentDiacriticalTable.put("\u03B2", "b"); // Β, β
            mCurrentDiacriticalTable.put("\u03B3", "g"); // Γ, γ
            mCurrentDiacriticalTable.put("\u03B4", "d"); // Δ, δ
            mCurrentDiacriticalTable.put("\u03B5", "e"); // Ε, ε
            mCurrentDiacriticalTable.put("\u03B6", "z"); // Ζ, ζ
            mCurrentDiacriticalTable.put("\u03B7", "h"); // Η, η
            mCurrentDiacriticalTable.put("\u03B8", "th"); // Θ, θ
            mCurrentDiacriticalTable.put("\u03B9", "i"); // Ι, ι
            mCurrentDiacriticalTable.put("\u03BA", "k"); // Κ, κ
            mCurrentDiacriticalTable.put("\u03BB", "l"); // Λ, λ
            mCurrentDiacriticalTable.put("\u03BC", "m"); // Μ, μ
            mCurrentDiacriticalTable.put("\u03BD", "n"); // Ν, ν
            mCurrentDiacriticalTable.put("\u03B1", "a"); // Α, α
            mCurrentDiacriticalTable.put("\u03BE", "x"); // Ξ, ξ
            mCurrentDiacriticalTable.put("\u03BF", "o"); // Ο, ο
            mCurrentDiacriticalTable.put("\u03C0", "p"); // Π, π
            mCurrentDiacriticalTable.put("\u03C1", "r"); // Ρ, ρ
            mCurrentDiacriticalTable.put("\u03C3", "s"); // Σ, σ
            mCurrentDiacriticalTable.put("\u03C4", "t"); // Τ, τ
            mCurrentDiacriticalTable.put("\u03C5", "u"); // Υ, υ
            mCurrentDiacriticalTable.put("\u03C6", "ph"); // Φ, φ
            mCurrentDiacriticalTable.put("\u03C7", "ch"); // Χ, χ
            mCurrentDiacriticalTable.put("\u03C8", "ps"); // Ψ, ψ
            mCurrentDiacriticalTable.put("\u03C9", "o"); // Ω, ω
            
        }
        if (mCurrentLangSupport.contains("French")) { // French
            // French Upper Case
            mCurrentDiacriticalTable.put("À", "A");
            mCurrentDiacriticalTable.put("Â", "A");
            mCurrentDiacriticalTable.put("Ç", "C");
            mCurrentDiacriticalTable.put("È", "E");
            mCurrentDiacriticalTable.put("É", "E");
            mCurrentDiacriticalTable.put("Ê", "E");
            mCurrentDiacriticalTable.put("Ë", "E");
            mCurrentDiacriticalTable.put("Î", "I");
            mCurrentDiacriticalTable.put("Ï", "I");
            mCurrentDiacriticalTable.put("Ô", "O");
            mCurrentDiacriticalTable.put("Ù", "U");
            mCurrentDiacriticalTable.put("Û", "U");
            
            // French Lower Case
            mCurrentDiacriticalTable.put("à", "a");
            mCurrentDiacriticalTable.put("â", "a");
            mCurrentDiacriticalTable.put("ç", "c");
            mCurrentDiacriticalTable.put("è", "e");
            mCurrentDiacriticalTable.put("é", "e");
            mCurrentDiacriticalTable.put("ê", "e");
            mCurrentDiacriticalTable.put("ë", "e");
            mCurrentDiacriticalTable.put("î", "i");
            mCurrentDiacriticalTable.put("ï", "i");
            mCurrentDiacriticalTable.put("ô", "o");
            mCurrentDiacriticalTable.put("ù", "u");
            mCurrentDiacriticalTable.put("û", "u");
        }
        if (mCurrentLangSupport.contains("Polish")) { // Polish
            // Polish Upper Case
            mCurrentDiacriticalTable.put("Ą", "A");
            mCurrentDiacriticalTable.put("Ć", "C");
            mCurrentDiacriticalTable.put("Ę", "E");
            mCurrentDiacriticalTable.put("Ł", "L");
            mCurrentDiacriticalTable.put("Ń", "N");
            mCurrentDiacriticalTable.put("Ó", "O");
            mCurrentDiacriticalTable.put("Ś", "S");
            mCurrentDiacriticalTable.put("Ż", "Z");
            mCurrentDiacriticalTable.put("Ź", "Z");
            
            // Polish Lower Case
            mCurrentDiacriticalTable.put("ą", "a");
            mCurrentDiacriticalTable.put("ć", "c");
            mCurrentDiacriticalTable.put("ę", "e");
            mCurrentDiacriticalTable.put("ł", "l");
            mCurrentDiacriticalTable.put("ń", "n");
            mCurrentDiacriticalTable.put("ó", "o");
            mCurrentDiacriticalTable.put("ś", "s");
            mCurrentDiacriticalTable.put("ż", "z");
            mCurrentDiacriticalTable.put("ź", "z");
        }
        if (mCurrentLangSupport.contains("Portuguese")) { // Portuguese
            // Portuguese Upper Case
            mCurrentDiacriticalTable.put("Á", "A");
            mCurrentDiacriticalTable.put("Â", "A");
            mCurrentDiacriticalTable.put("Ã", "A");
            mCurrentDiacriticalTable.put("À", "A");
            mCurrentDiacriticalTable.put("Ç", "C");
            mCurrentDiacriticalTable.put("É", "E");
            mCurrentDiacriticalTable.put("Ê", "E");
            mCurrentDiacriticalTable.put("Í", "I");
            mCurrentDiacriticalTable.put("Ó", "O");
            mCurrentDiacriticalTable.put("Ô", "O");
            mCurrentDiacriticalTable.put("Õ", "O");
            mCurrentDiacriticalTable.put("Ú", "U");
            
            // Portuguese Lower Case
            mCurrentDiacriticalTable.put("á", "a");
            mCurrentDiacriticalTable.put("â", "a");
            mCurrentDiacriticalTable.put("ã", "a");
            mCurrentDiacriticalTable.put("à", "a");
            mCurrentDiacriticalTable.put("ç", "c");
            mCurrentDiacriticalTable.put("é", "e");
            mCurrentDiacriticalTable.put("ê", "e");
            mCurrentDiacriticalTable.put("í", "i");
            mCurrentDiacriticalTable.put("ó", "o");
            mCurrentDiacriticalTable.put("ô", "o");
            mCurrentDiacriticalTable.put("õ", "o");
            mCurrentDiacriticalTable.put("ú", "u");
        }
        if (mCurrentLangSupport.contains("Spanish")) { // Spanish
            // Spanish Upper Case
            mCurrentDiacriticalTable.put("Á", "A");
            mCurrentDiacriticalTable.put("É", "E");
            mCurrentDiacriticalTable.put("Í", "I");
            mCurrentDiacriticalTable.put("Ñ", "N");
            mCurrentDiacriticalTable.put("Ó", "O");
            mCurrentDiacriticalTable.put("Ú", "U");
            mCurrentDiacriticalTable.put("Ü", "U");
            
            // Spanish Lower Case
            mCurrentDiacriticalTable.put("á", "a");
            mCurrentDiacriticalTable.put("é", "e");
            mCurrentDiacriticalTable.put("í", "i");
            mCurrentDiacriticalTable.put("ñ", "n");
            mCurrentDiacriticalTable.put("ó", "o");
            mCurrentDiacriticalTable.put("ú", "u");
            mCurrentDiacriticalTable.put("ü", "u");
        }
        if (mCurrentLangSupport.contains("Italian")) { // Italian
            // Italian Upper Case
            mCurrentDiacriticalTable.put("À", "A");
            mCurrentDiacriticalTable.put("È", "E");
            mCurrentDiacriticalTable.put("É", "E");
            mCurrentDiacriticalTable.put("Ì", "I");
            mCurrentDiacriticalTable.put("Î", "I");
            mCurrentDiacriticalTable.put("Ò", "O");
            mCurrentDiacriticalTable.put("Ù", "U");
            
            // Italian Lower Case
            mCurrentDiacriticalTable.put("à", "a");
            mCurrentDiacriticalTable.put("è", "e");
            mCurrentDiacriticalTable.put("é", "e");
            mCurrentDiacriticalTable.put("ì", "i");
            mCurrentDiacriticalTable.put("í", "i");
            mCurrentDiacriticalTable.put("î", "i");
            mCurrentDiacriticalTable.put("ò", "o");
            mCurrentDiacriticalTable.put("ó", "o");
            mCurrentDiacriticalTable.put("ù", "u");
            mCurrentDiacriticalTable.put("ú", "u");
        }
        if (mCurrentLangSupport.contains("Hungarian")) { // Hungarian
            // Hungarian Upper Case
            mCurrentDiacriticalTable.put("Á", "A");
            mCurrentDiacriticalTable.put("Í", "I");
            mCurrentDiacriticalTable.put("Ó", "O");
            mCurrentDiacriticalTable.put("\u0150", "O");
            mCurrentDiacriticalTable.put("Ú", "U");
            mCurrentDiacriticalTable.put("\u0170", "U");
            
            // Hungarian Lower Case
            mCurrentDiacriticalTable.put("á", "a");
            mCurrentDiacriticalTable.put("í", "i");
            mCurrentDiacriticalTable.put("ó", "o");
            mCurrentDiacriticalTable.put("\u0151", "o");
            mCurrentDiacriticalTable.put("ú", "u");
            mCurrentDiacriticalTable.put("\u0171", "u");
        }
        if (mCurrentLangSupport.contains("Croatian")) { // Croatian
            // Croatian Upper Case
            mCurrentDiacriticalTable.put("Č", "C");
            mCurrentDiacriticalTable.put("Ć", "C");
            mCurrentDiacriticalTable.put("Ž", "Z");
            mCurrentDiacriticalTable.put("Š", "S");
            mCurrentDiacriticalTable.put("Đ", "D");
            
            // Croatian Lower Case
            mCurrentDiacriticalTable.put("č", "c");
            mCurrentDiacriticalTable.put("ć", "c");
            mCurrentDiacriticalTable.put("ž", "z");
            mCurrentDiacriticalTable.put("š", "s");
            mCurrentDiacriticalTable.put("đ", "d");
        }
        if (mCurrentLangSupport.contains("Turkish")) { // Turkish
            // Turkish Upper Case
            mCurrentDiacriticalTable.put("Ç", "C");
            mCurrentDiacriticalTable.put("Ğ", "G");
            mCurrentDiacriticalTable.put("İ", "I");
            mCurrentDiacriticalTable.put("Ş", "S");
            
            // Turkish Lower Case
            mCurrentDiacriticalTable.put("ç", "c");
            mCurrentDiacriticalTable.put("ğ", "g");
            mCurrentDiacriticalTable.put("ı", "i");
            mCurrentDiacriticalTable.put("ş", "s");
        }
        // Logs the whole finished table at verbose level.
        Log.v("reloadCurrentDiacriticalTable:", " " + mCurrentDiacriticalTable);
    }

    /**
     * Reloads only when the table is empty. With language support off the table stays empty, so
     * each call reads the preferences again. The returned key set is a view backed by the map, so
     * a later clear and refill changes it.
     */
    public Set<String> getCurrentDiacriticalLetters(Context context) {
        if (mCurrentDiacriticalTable == null || mCurrentDiacriticalTable.isEmpty()) {
            reloadCurrentDiacriticalTable(context);
        }
        
        return mCurrentDiacriticalTable.keySet();
    }

}
