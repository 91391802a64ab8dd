/*
 * Ties the three custom UI configs together: type 1 is the list, type 2 the bubble list and type 3
 * the message view. init must store a Context first, because every lazy getter, SharedPreferences
 * lookup and path uses it. The getters load the config that Cache names as current on first use.
 * Saving, switching and deleting update the config instance, the SharedPreferences entry and Cache
 * together. The class also scans a type's config folder, parsing each XML root into a
 * CustomUIConfigHeader, and offers helpers for crop background files, screen sizes and panel
 * height.
 */
package com.caltelix.msg.customui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.caltelix.msg.cache.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CustomUIManager {

    /**
     * Cached config singletons, each loaded once on first request and reused after that.
     */
    private static CustomUIListConfig mListInstance = null;
    private static CustomUIConvConfig mBubbleListInstance = null;
    private static CustomUIMessageConfig mMessageInstance = null;
    /**
     * Set by init; used as the Context for loading, preferences and paths.
     */
    private static Context mContext;

    public static void init(Context context){
        mContext = context;
    }

    public synchronized static CustomUIListConfig getListInstance(){
        if (mListInstance == null) {
            mListInstance = CustomUIListConfig.getInstance();
            // The first call loads whatever file Cache reports as current for the list type. Later
            // calls return the cached instance without reloading, so switching must call load
            // explicitly, as changeAndLoadCustomConfig does.
            String customName = getCurrentCustom(1);
            mListInstance.load(mContext,customName);
        }
        return mListInstance;
    }

    public synchronized static CustomUIConvConfig getBubbleListInstance(){
        if (mBubbleListInstance == null) {
            mBubbleListInstance = CustomUIConvConfig.getInstance();
            String customName = getCurrentCustom(2);
            mBubbleListInstance.load(mContext,customName);
        }
        return mBubbleListInstance;
    }

    public synchronized static CustomUIMessageConfig getMessageInstance(){
        if (mMessageInstance == null) {
            mMessageInstance = CustomUIMessageConfig.getInstance();
            String customName = getCurrentCustom(3);
            mMessageInstance.load(mContext,customName);
        }
        return mMessageInstance;
    }

    /**
     * Relaunches the activity only when oldName is non-null and differs from the current config
     * name. A null oldName never restarts, and an equal name keeps the activity as it is.
     */
    public static void restartIfCustomChanged(Activity activity, int customUiType, final String oldName) {
        final String customName = getCurrentCustom(customUiType);
        Log.d("CustomUIManager", "oldCustomName:" + oldName + "  currentCustom:" + customName);
        if (oldName != null && !oldName.equals(customName)) {
            changeToCustom(activity);
        }
    }
    public static String getCurrentCustom(int customUiType) {
        return Cache.getInstance().getCurrentCustomConfig(mContext, customUiType);
    }

    /**
     * commit writes the preference synchronously, and Cache is then given the new name so that
     * later getCurrentCustom calls see it.
     */
    public static void setCurrentCustom(int customUiType, String customConfigFileName) {
        SharedPreferences sp = getSharedPreference(customUiType);
        sp.edit().putString("current_custom", customConfigFileName).commit();
        Cache.getInstance().resetCurrentCustomConfig(customUiType, customConfigFileName);
    }

    /**
     * Clears the loaded data for all three types and sets each current name to an empty string.
     */
    public static void resetCurrentCustom() {
        getCustomConfigInstance(1).resetConfigData();
        getCustomConfigInstance(2).resetConfigData();
        getCustomConfigInstance(3).resetConfigData();
        setCurrentCustom(1, "");
        setCurrentCustom(2, "");
        setCurrentCustom(3, "");
    }

    /**
     * Types 1, 2 and 3 each have their own preferences file; any other type leaves the name null.
     */
    private static SharedPreferences getSharedPreference(int type) {
        String share_name = null;
        switch (type) {
            case 1:
                share_name = "CUSTOM_UI_TYPE_LIST";
            break;
            case 2:
                share_name = "CUSTOM_UI_TYPE_BUBBLE_LIST";
            break;
            case 3:
                share_name = "CUSTOM_UI_TYPE_MESSAGE";
            break;
        }
        return mContext.getSharedPreferences(share_name, 0);
    }

    /**
     * Reads the launching intent before finishing, then starts the same activity class again with
     * a copy of it, so the screen is rebuilt with the newly selected config.
     */
    private static void changeToCustom(Activity activity) {
        Intent intent = activity.getIntent();
        activity.finish();
        Intent newIntent = new Intent(intent);
        newIntent.setClass(activity, activity.getClass());
        activity.startActivity(newIntent);
    }

    /**
     * Looks the name up in the header map that Cache keeps for this type's folder; a null map
     * counts as no match.
     */
    public static boolean isNameExist(String name, int customUIType) {
        String configFilePath = getPathByName(customUIType);
        HashMap<String, CustomUIConfigHeader> headerMap = Cache.getInstance().getCustomManageHashMap(configFilePath, customUIType);
        return headerMap == null ? false : headerMap.containsKey(name);
    }

    /**
     * Rescans the folder instead of using Cache. Returns the file path of the header with that
     * name, or null when the folder cannot be listed or no header matches.
     */
    public static String getConfigFilePathByName(String name, int customUIType) {
        String configFilePath = getPathByName(customUIType);
        HashMap<String, CustomUIConfigHeader> customUiHeadersMap = getCustomHeaderMap(configFilePath);
        return customUiHeadersMap != null && customUiHeadersMap.containsKey(name)?customUiHeadersMap.get(name).mFilePath:null;
    }

    /**
     * When the deleted file is the type's current config, this also clears that config and the
     * current selection; deleting another file keeps the current look.
     */
    public static boolean deleteConfigFile(String name,int customUIType){
        String filePath = getConfigFilePathByName(name, customUIType);
        return deleteConfigFile(TextUtils.isEmpty(filePath) ? null : new File(filePath), customUIType);
    }

    /**
     * Returns true only when the file existed and the delete succeeded. The current config is
     * matched by file name only, and it is reset even when the delete failed or the file was
     * already gone.
     */
    public static boolean deleteConfigFile(File configFile,int customUIType){
        boolean result = false;
        if(configFile != null && configFile.exists()){
            result = configFile.delete();
        }
        CustomUIConfig customUIConfig = getCustomConfigInstance(customUIType);
        if(customUIConfig != null && configFile != null
                && configFile.getName().equals(customUIConfig.getConfigFilename())){
            customUIConfig.resetConfigData();
            setCurrentCustom(customUIType,"");
        }
        return result;
    }

    /**
     * Maps a type to its lazily loaded config; any value other than 1, 2 or 3 returns null.
     */
    public static CustomUIConfig getCustomConfigInstance(int customUIType){
        CustomUIConfig customUIConfig = null;
        switch (customUIType) {
            case 1:
                customUIConfig = getListInstance();
                break;
            case 2:
                customUIConfig = getBubbleListInstance();
                break;
            case 3:
                customUIConfig = getMessageInstance();
                break;
        }
        return customUIConfig;
    }

    /**
     * Returns null when the type has no current file name. Otherwise it builds the file from the
     * type's config path, and any exception on the way also gives null. The file is not checked
     * for existence.
     */
    public static File getCurrentConfigFile(int customUIType){
        File file = null;
        CustomUIConfig customUIConfig = getCustomConfigInstance(customUIType);
        String currentConfigFile = customUIConfig.getConfigFilename();
        if(!TextUtils.isEmpty(currentConfigFile)){
            try{
               file = new File(CustomUIConfig.getFilePathName(mContext, customUIType, currentConfigFile));
            }catch(Exception e){
                file = null;
            }
        }
        return file;
    }

    /**
     * A null config returns null and changes nothing. Otherwise the steps run in order: reset, tag
     * the config with the type, write a new file, load it back, and only then record it as
     * current, so the instance reflects the saved file.
     */
    public static String saveAndUseConfig(String name,int customUIType, CustomConfig customConfig) {
        String configFile = null;
        if (customConfig == null) {
            configFile = null;
        } else {
            getCustomConfigInstance(customUIType).resetConfigData();
            customConfig.setConfigType(customUIType);
            configFile = getCustomConfigInstance(customUIType).saveUiConfig(mContext, name, customConfig);
            getCustomConfigInstance(customUIType).load(mContext, configFile);
            setCurrentCustom(customUIType, configFile);
        }
        return configFile;
    }

    /**
     * Returns null when the folder cannot be listed, for example when it is missing or is not a
     * directory. Files whose header cannot be read are skipped, so an empty list means a readable
     * folder with no usable configs.
     */
    public static ArrayList<CustomUIConfigHeader> getCustomHeaderList(String configFilePath) {
        ArrayList<CustomUIConfigHeader> customList = new ArrayList<CustomUIConfigHeader>();
        File f = new File(configFilePath);
        File[] files = f.listFiles();
        if (files == null) {
            customList = null;
        } else {
            for (int i = 0; i < files.length; i++) {
                CustomUIConfigHeader header = getConfigHeader(files[i]);
                if (header != null) {
                    customList.add(header);
                }
            }
        }
        return customList;
    }

    /**
     * Does the same scan as getCustomHeaderList but keys by header name, so when two files share a
     * name, the one listed later replaces the earlier one.
     */
    public static HashMap<String, CustomUIConfigHeader> getCustomHeaderMap(String configFilePath) {

        Log.d("CustomUIManager", "getCustomHeaderMap configFilePath:" + configFilePath);
            HashMap<String, CustomUIConfigHeader> customUiList = new HashMap<String, CustomUIConfigHeader>();
        File f = new File(configFilePath);
        File[] files = f.listFiles();
        if (files == null) {
            customUiList = null;
        } else {
            for (int i = 0; i < files.length; i++) {
                CustomUIConfigHeader configHeader = getConfigHeader(files[i]);
                if (configHeader != null) {
                    customUiList.put(configHeader.mName, configHeader);
                }
            }
        }
        return customUiList;
    }

    /**
     * Reads only the root element's attributes: name, app version, base theme, author and creation
     * time, with the time parsed as a long.
     */
    public static CustomUIConfigHeader getConfigHeader(File configFile) {
        Log.d("CustomUIManager", " getConfigHeader configFile: " + configFile);
        if (configFile == null) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream in = new FileInputStream(configFile);
            Element root = db.parse(in).getDocumentElement();
            String name = root.getAttribute(CustomUIConfig.XML_CONFIGURATION_ATT_NAME);
            String caltelixVersion = root.getAttribute(CustomUIConfig.XML_CONFIGURATION_ATT_CALTELIX_VERSION);
            String baseThemeName = root.getAttribute(CustomUIConfig.XML_CONFIGURATION_ATT_BASE_THEME_NAME);
            String author = root.getAttribute(CustomUIConfig.XML_CONFIGURATION_ATT_AUTHOR);
            String createTimeStr = root.getAttribute(CustomUIConfig.XML_CONFIGURATION_ATT_CREATE_TIME);
            long createTime = Long.valueOf(createTimeStr);
            return new CustomUIConfigHeader(configFile.getPath(), name, caltelixVersion, baseThemeName, author, createTime);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getPathByName(int customUIType) {
        // The folder the configs are saved in (getFilesDir()/uiconfigs/<type>), so the headers
        // listed here carry the same paths as the current config file.
        return CustomUIConfig.getPath(mContext, customUIType);
    }

    /**
     * Points at fileName in the app's files directory. When that file does not exist yet, it opens
     * an output on it so an empty file is created; the same File is returned either way.
     */
    public static File getCropBgFile(Context context, String fileName) {
        File file = new File(context.getFilesDir().getPath() + File.separator + fileName);
        if (!file.exists()) {
            try {
                context.openFileOutput(fileName, Context.MODE_WORLD_WRITEABLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    /**
     * The crop size matches the current display in pixels, for example 1080 wide and 1920 high on
     * such a screen.
     */
    public static int getCropBgWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getCropBgHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Loads the chosen file into the type's instance before recording it as current, so the stored
     * name and the loaded data match.
     */
    public static void changeAndLoadCustomConfig(int customUiType,String customFileName){
        getCustomConfigInstance(customUiType).load(mContext,customFileName);
        setCurrentCustom(customUiType,customFileName);
    }

    /**
     * Sets the layout to full width and half the screen height, so 1920 px gives 960. Integer
     * division drops the extra pixel on an odd height, so 1921 also gives 960.
     */
    public static void setBottomPannelHeight(LinearLayout l) {
        int screenHeight = getCropBgHeight(mContext);
        int customPannelHeight = screenHeight / 2;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, customPannelHeight);
        l.setLayoutParams(p);
    }


}
