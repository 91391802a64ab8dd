/*
 * Holds a custom UI configuration as keyed entries and moves it to and from an XML file under the
 * app's files directory, in a subfolder picked by the config type. load() clears the entries and
 * records the file name. It then parses the root element's attributes into mConfigInfo, hands each
 * config node as a ConfigData to addConfigData, and turns the background image paths into
 * drawables. save() writes the same structure back through makeXMLContent, replacing any existing
 * file. Subclasses set the config type and supply saveUiConfig, and isValidValue treats -1 and
 * empty strings as unset.
 */
package com.caltelix.msg.customui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.caltelix.msg.common.CommonLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

abstract public class CustomUIConfig extends UIConfig {

    private static final String TAG = "CustomUIConfig";
    public static final int CUSTOM_TITLE_HEIGHT = CommonLib.getPixByDip(20);
    /**
     * Folder under getFilesDir in which getPath places one subfolder per config type.
     */
    private static String CUSTOM_CONFIG_FILE_FOLDER = "uiconfigs";

    /**
     * Backgrounds built by cacheRes; each keeps its previous value when its matching path is
     * empty.
     */
    public Drawable mPortBgDrawale;
    public Drawable mLandBgDrawale;
    /**
     * Selects the subfolder in getPath; only 1, 2 and 3 produce a path under the files directory.
     */
    public int mCustomConfigType = 0;

    /**
     * The info object and map are created only if UIConfig has not already set them, so load,
     * setConfigData and readXML can use them without null checks.
     */
    protected CustomUIConfig() {
        if (mConfigInfo == null) {
            mConfigInfo = new UIConfig.ConfigInfo();
        }

        if (mConfigDataMap == null) {
            mConfigDataMap = new HashMap<String, UIConfig.ConfigData>();
        }
    }

    /**
     * Order matters: the map is cleared so no entries from a previously loaded file survive, and
     * the name is set before readXML because readXML opens getConfigFilename. cacheRes comes last
     * because it looks up the image paths by key. The result only reports that a name was given,
     * so a missing file still returns true with an empty map.
     */
    public boolean load(Context aContext, String xmlFileName) {
        boolean ret = false;
        Log.d(TAG, "LOAD CONFIG filename:" + xmlFileName);
        if (!TextUtils.isEmpty(xmlFileName)) {
            mConfigDataMap.clear();
            setConfigFilename(xmlFileName);
            readXML(aContext, false);
            cacheRes(aContext);
            ret = true;
        }

        return ret;
    }

    /**
     * If building the portrait drawable throws, the exception is logged and the landscape drawable
     * is not attempted.
     */
    protected void cacheRes(Context aContext) {

        String landImgPath = this.getString("bg_image_landscape");
        String portImgPath = this.getString("bg_image_portail");

        Log.d(TAG, "landImgPath :" + landImgPath);
        Log.d(TAG, "portImgPath :" + portImgPath);
        try {
            if (!TextUtils.isEmpty(portImgPath)) {
                mPortBgDrawale = Drawable.createFromPath(portImgPath);
            }

            if (!TextUtils.isEmpty(landImgPath)) {
                mLandBgDrawale = Drawable.createFromPath(landImgPath);
            }
        } catch (Exception e) {
            Log.d(TAG, "createFromPath error: ");
        }
    }

    public boolean isEmpty(){
        if(mConfigDataMap==null){
            return true;
        }else{
            return mConfigDataMap.isEmpty();
        }
    }

    protected void setCustomConfigType(int type) {
        mCustomConfigType = type;
    }

    protected int getCustomConfigType() {
        return mCustomConfigType;
    }

    /**
     * Nothing is written when no file name is set or the map holds no entries, so an empty
     * configuration never replaces an existing file.
     */
    public boolean save(Context context) {
        if (mXmlFileName == null || mConfigInfo == null || mConfigDataMap == null
                || mConfigDataMap.isEmpty()) {
            return false;
        } else {
            return writeXML(context);
        }
    }

    /**
     * Only updates entries already present; an unknown key adds nothing and returns false, as does
     * any key while the map is empty.
     */
    public boolean setConfigData(String key, String value) {
        boolean ret = false;
        if (!mConfigDataMap.isEmpty() && mConfigDataMap.get(key) != null) {
            mConfigDataMap.get(key).mValue = value;
            ret = true;
        }
        return ret;
    }

    /**
     * Any exception, including the RuntimeException that makeXMLContent throws on a serializer
     * failure, is caught and turns into false.
     */
    protected boolean writeXML(Context aContext) {
        boolean ret = false;
        try {
            String configFileName = getConfigFilename();
            if (TextUtils.isEmpty(configFileName)) {
                Log.e(TAG, "configFileName NULL");
            } else {
                OutputStream os = openConfigFileOutput(aContext, getCustomConfigType(),
                        configFileName);
                // OutputStreamWriter uses the platform default charset, which on Android is UTF-8,
                // matching the encoding declared in the XML header.
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(makeXMLContent());
                osw.close();
                os.close();
                ret = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * With readFileHeader true, only the root attributes are read and no entries are added. A
     * missing file returns false, and an IO or parse error is printed and also returns false.
     */
    protected boolean readXML(Context aContext, boolean readFileHeader) {
        boolean ret = false;
        try {
            Element theme;
            Document doc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Refuse DOCTYPE declarations so no external entities are resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            try {
                DocumentBuilder param = dbf.newDocumentBuilder();
                String configFileName = getConfigFilename();
                if (TextUtils.isEmpty(configFileName)) {
                    Log.e(TAG, "configFileName NULL");
                    ret = false;
                } else {
                    InputStream is = openConfigFileInput(aContext, getCustomConfigType(),
                            configFileName);
                    if (is == null) {
                        ret = false;
                    } else {
                        doc = param.parse(is);
                        theme = doc.getDocumentElement();
                        mConfigInfo.mName = theme.getAttribute(XML_CONFIGURATION_ATT_NAME);
                        mConfigInfo.mCaltelixVersion = theme
                                .getAttribute(XML_CONFIGURATION_ATT_CALTELIX_VERSION);
                        mConfigInfo.mBaseThemeName = theme
                                .getAttribute(XML_CONFIGURATION_ATT_BASE_THEME_NAME);
                        mConfigInfo.mAuthor = theme.getAttribute(XML_CONFIGURATION_ATT_AUTHOR);
                        // Long.valueOf throws NumberFormatException when the create-time attribute
                        // is absent or not numeric, and that exception is not among those caught
                        // below.
                        mConfigInfo.mCreateTime = Long.valueOf(theme
                                .getAttribute(XML_CONFIGURATION_ATT_CREATE_TIME));

                        if (readFileHeader) {
                            ret = true;
                        } else {
                            NodeList nodes = theme.getElementsByTagName(XML_CONFIG_NODE_NAME);
                            for (int i = 0; i < nodes.getLength(); i++) {
                                Node nd = nodes.item(i);
                                ConfigData cd = new UIConfig.ConfigData();
                                // Each config node must carry all three attributes: getNamedItem
                                // returns null for a missing one, and the getNodeValue call on it
                                // then throws.
                                cd.mId = nd.getAttributes().getNamedItem(XML_CONFIG_ATT_SOURCE_ID)
                                        .getNodeValue();
                                cd.mValueType = nd.getAttributes()
                                        .getNamedItem(XML_CONFIG_ATT_VALUE_TYPE).getNodeValue();
                                cd.mValue = nd.getAttributes().getNamedItem(XML_CONFIG_ATT_VALUE)
                                        .getNodeValue();

                                addConfigData(cd);
                            }
                            ret = true;
                        }
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            } catch (SAXException e) {
                e.printStackTrace();
                ret = false;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                ret = false;
            }

        } finally {
        }
        return ret;
    }

    /**
     * Writes the root element with its five header attributes, then one config node per map entry.
     * HashMap iteration order is unspecified, so the order of nodes in the file can differ between
     * saves.
     */
    protected String makeXMLContent() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(XML_NAMESPACE, XML_CONFIGURATION_NODE_NAME);
            serializer.attribute(XML_NAMESPACE, XML_CONFIGURATION_ATT_NAME, mConfigInfo.mName);
            serializer.attribute(XML_NAMESPACE, XML_CONFIGURATION_ATT_CALTELIX_VERSION,
                    mConfigInfo.mCaltelixVersion);
            serializer.attribute(XML_NAMESPACE, XML_CONFIGURATION_ATT_BASE_THEME_NAME,
                    mConfigInfo.mBaseThemeName);
            serializer.attribute(XML_NAMESPACE, XML_CONFIGURATION_ATT_AUTHOR, mConfigInfo.mAuthor);
            serializer.attribute(XML_NAMESPACE, XML_CONFIGURATION_ATT_CREATE_TIME,
                    String.valueOf(mConfigInfo.mCreateTime));

            Iterator<?> iter = mConfigDataMap.entrySet().iterator();
            int idx = 1;
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ConfigData cd = (ConfigData) entry.getValue();
                Log.d(TAG, "No:" + idx++ + " id =" + cd.mId + "  valuetype = "
                        + cd.mValueType + " value = " + cd.mValue);

                // A null value is replaced by an empty string in the stored ConfigData itself, not
                // only in the output, so the entry reads back as empty.
                if (cd.mValue == null) {
                    cd.mValue = "";
                }

                serializer.startTag(XML_NAMESPACE, XML_CONFIG_NODE_NAME);
                serializer.attribute(XML_NAMESPACE, XML_CONFIG_ATT_SOURCE_ID, cd.mId);
                serializer.attribute(XML_NAMESPACE, XML_CONFIG_ATT_VALUE_TYPE, cd.mValueType);
                serializer.attribute(XML_NAMESPACE, XML_CONFIG_ATT_VALUE, cd.mValue);
                serializer.endTag(XML_NAMESPACE, XML_CONFIG_NODE_NAME);
            }
            serializer.endTag(XML_NAMESPACE, XML_CONFIGURATION_NODE_NAME);
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Open a private file associated with this Context's application package
     * for output.
     */
    private FileOutputStream openConfigFileOutput(Context aContext, int configType, String name)
            throws FileNotFoundException, IOException {
        String filePathName = getFilePathName(aContext, configType, name);
        File file = new File(filePathName);
        // An existing file is deleted and recreated, so each save fully replaces the previous
        // content, and mkdirs creates the type folder on the first save.
        if (file.exists()) {
            file.delete();
        }
        File newFile = new File(getPath(aContext, configType));
        newFile.mkdirs();
        file.createNewFile();
        return new FileOutputStream(file);
    }

    /**
     * Returns null instead of throwing when the file does not exist, which readXML treats as a
     * failed read.
     */
    private FileInputStream openConfigFileInput(Context aContext, int configType, String name)
            throws FileNotFoundException, IOException {
        String filePathName = getFilePathName(aContext, configType, name);
        Log.i(TAG, "openFileInput  file path name :" + filePathName);
        File file = new File(filePathName);
        if (file.exists()) {
            return new FileInputStream(file);
        } else {
            return null;
        }
    }

    /**
     * For example, type 2 gives <files dir>/uiconfigs/2, while any type other than 1, 2 or 3
     * leaves the path empty.
     */
    public static String getPath(Context context, int configType) {
        String path = "";
        switch (configType) {
            case 1:
                path = context.getFilesDir() + "/" + CUSTOM_CONFIG_FILE_FOLDER + "/" + String.valueOf(configType);
                break;
            case 2:
                path = context.getFilesDir() + "/" + CUSTOM_CONFIG_FILE_FOLDER + "/" + String.valueOf(configType);
                break;
            case 3:
                path = context.getFilesDir() + "/" + CUSTOM_CONFIG_FILE_FOLDER + "/" + String.valueOf(configType);
                break;
        }
        return path;
    }

    /**
     * Joins the type folder and the name: type 2 with a.uicfg gives <files
     * dir>/uiconfigs/2/a.uicfg, while an unknown type leaves only the separator, giving /a.uicfg.
     */
    public static String getFilePathName(Context context, int configType, String fileName) {
        Log.i(TAG, "getFilePathName :" + fileName + " type:" + configType);
        String path = getPath(context, configType);
        return path + File.separator + fileName;
    }

    /**
     * Names a new file after the current time in milliseconds, so two calls within the same
     * millisecond return the same name.
     */
    protected static String makeConfigFileName() {
        return String.valueOf(System.currentTimeMillis()) + ".uicfg";
    }

    public abstract String saveUiConfig(Context context, String xmlFileName, CustomConfig config);

    /**
     * -1 marks an unset number, as font size and style use it in the font settings; every other
     * value, 0 included, counts as valid.
     */
    public static boolean isValidValue(int value) {
        if (value == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null and empty strings both count as unset.
     */
    public static boolean isValidValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            return true;
        }
    }
}
