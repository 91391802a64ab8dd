/*
 * Registers device, locale, theme and plugin attributes as named items in a Yps registry, and
 * serializes chosen items to XML. A single eagerly built instance registers fifteen items in its
 * constructor; each item's update() recomputes its value from the context and stores it in value.
 * getEssentialAttrs reads the keys in CALTELIX_REG_ESSENTIAL_ATTRS into a map. getXml walks a
 * caller-given key list and lets each item decide whether getXml wraps it in a tag. The typed
 * getters each read a single item by key.
 */
package com.caltelix.msg.phone;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.data.LanguageMetaInfo;
import com.caltelix.msg.cloud.data.CaltelixPluginMetaInfo;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.ThemeUtils;
import com.caltelix.msg.yps.Yps;
import com.caltelix.msg.yps.YpsMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ClientInfo extends Yps {
    /**
     * Fourteen keys read by getEssentialAttrs. Each one matches an item registered below;
     * "platform" is the only registered item not listed here.
     */
    public static final String[] CALTELIX_REG_ESSENTIAL_ATTRS = {
        "OSVersion", "authKey", "mobileBrand"
        , "buildId", "channelId", "IMEI"
        , "IMSI", "language", "locale"
        , "MAC", "operator", "plugins"
        , "theme", "timezone"
    };
    
    /**
     * Built when the class initializes, so the items are registered before any getInstance call.
     * The private constructor keeps this the only instance.
     */
    private static ClientInfo sInstance = new ClientInfo();
    public static final ClientInfo getInstance() {
        return sInstance;
    }
    
    private ClientInfo() {
        registerYpsItems();
    }
    
    /**
     * Joins IMEI and IMSI with an underscore and returns CommonLib's MD5 checksum of that, called
     * with 8. If the checksum throws, the unhashed joined string is returned instead. Both the
     * input and the result are written to the error log.
     */
    public String getDevicesUuid() {
        String orig = CommonLib.getIMEI(mContext) + "_" + CommonLib.getIMSI(mContext);
        try {
            String rc = CommonLib.calcMd5Checksum(orig, 8);
            Log.e("getDevicesUuid()", String.format("md5('%s')='%s'", orig, rc));
            return rc;
        } catch (Exception e) {            
        }
        return orig;
    }
    
    /**
     * A negative maxSize disables trimming. Otherwise, longer strings keep their first maxSize
     * characters, so a 50-character model with maxSize 48 loses its last 2.
     */
    private static String cut(String string, int maxSize) {
        if (maxSize < 0) return string;
        if (string.length() > maxSize) return string.substring(0, maxSize);
        return string;
    }
    
    private void registerYpsItems() {
        register("platform", new YpsMethod() {
            public Object update() {
                value = "android";
                return value;
            }
        });
        
        register("IMSI", new YpsMethod() {
            
            // IMSI and OSVersion are the only items that override reportChange, both to false; the
            // others keep the Yps default.
            @Override
            public boolean reportChange() {
                return false;
            }
            
            public Object update() {
                value = CommonLib.getIMSI(mContext, "000000000000000");
                return value;
            }
        });
        
        register("IMEI", new YpsMethod() {
            public Object update() {
                value = CommonLib.getIMEI(mContext);
                return value;
            }
        });

        register("locale", new YpsMethod() {
            public Object update() {
                // Lowercased language and country joined by an underscore, so language "en" with
                // country "US" yields "en_us".
                value = String.format("%s_%s", CommonLib.getLanguage(), CommonLib.getCountryCode()).toLowerCase();
                return value;
            }
        });
        
        register("language", new YpsMethod() {
            // The value is a LanguageMetaInfo whose string form becomes the XML body. Because
            // requestExTag returns true, getXml wraps it in a language tag.
            @Override
            public String toXml(String key) {
                return value.toString();
            }
            
            public Object update() {
                int buildId = 0;
                // A build id is looked up only for names that carry the language package prefix;
                // any other name reports 0.
                String langName = getCurrentLanuage().toLowerCase();
                if (langName.startsWith("com.caltelix.msg.lang.")) {
                    buildId = CommonLib.getTargetBuildId(mContext, langName);
                }
                value = new LanguageMetaInfo(langName, buildId);
                return value;
            }
            
            public boolean requestExTag() {
                return true;
            }
        });
        
        register("mobileBrand", new YpsMethod() {
            public Object update() {
                value = cut(Build.MODEL, 48);
                return value;
            }
        });
        
        register("timezone", new YpsMethod() {
            public Object update() {
                value = CommonLib.getTimeZoneId();
                return value;
            }
        });
        
        register("channelId", new YpsMethod() {
            public Object update() {
                value = CommonLib.getChId(mContext);
                return value;
            }
        });
        
        register("operator", new YpsMethod() {
            public Object update() {
                // Operator names are free text, so they are XML-escaped before they can reach
                // getXml output.
                value = StringUtils.escapeForXML(CommonLib.getNetworkOperatorName(mContext));
                return value;
            }
        });
        
        register("buildId", new YpsMethod() {
            public Object update() {
                // The numeric build id is stored as its decimal string.
                value = String.valueOf(CommonLib.getBuildId(mContext));
                return value;
            }
        });
        
        register("OSVersion", new YpsMethod() {
            
            @Override
            public boolean reportChange() {
                return false;
            }
            
            public Object update() {
                // Codename and release are joined by a pipe and trimmed to 48 characters.
                value = cut(Build.VERSION.CODENAME + "|" + Build.VERSION.RELEASE, 48);
                return value;
            }
        });
        
        register("authKey", new YpsMethod() {
            public Object update() {
                // Recomputed from IMEI and IMSI through getDevicesUuid on each update.
                value = getDevicesUuid(); 
                return value;
            }
        });
        
        register("MAC", new YpsMethod() {
            public Object update() {
                value = CommonLib.getMac(mContext);
                return value;
            }
        });
        
        register("theme", new YpsMethod() {
            // As with language, the ThemeMetaInfo string is the body, and requestExTag makes
            // getXml add the theme tag.
            @Override
            public String toXml(String key) {
                return value.toString();
            }
            
            public Object update() {
                int buildId = 0;
                String themeName = ThemeUtils.getCurrentTheme(mContext);
                // Only "com.caltelix." themes are looked up for a build id; any other theme reports
                // 0.
                if (themeName.startsWith("com.caltelix.")) {
                    buildId = CommonLib.getTargetBuildId(mContext, themeName);
                }
                value = new ThemeMetaInfo(themeName, buildId);
                return value;
            }
            
            public boolean requestExTag() {
                return true;
            }
        });
        
        register("plugins", new YpsMethod() {
            
            // Unlike theme and language, this item writes its own plugins wrapper around the
            // toString output and does not override requestExTag. A null value gives an empty
            // element.
            @Override
            public String toXml(String key) {
                return String.format("<%s>%s</%s>", key, toString(), key);
            }
            
            @Override
            public String toString() {
                // Concatenates each plugin's string form with no separator.
                StringBuilder sb;
                if (null == value) return "";
                else {
                    sb = new StringBuilder();
                    ArrayList<CaltelixPluginMetaInfo> plugin = (ArrayList<CaltelixPluginMetaInfo>) value;
                    for (CaltelixPluginMetaInfo x : plugin) {
                        sb.append(x.toString());
                    }
                    return sb.toString();
                }
            }
            
            public Object update() {
                // Asks for packages that answer the LIST_PLUGINS intent. A null or empty result
                // stores null rather than an empty list, and toString turns that into an empty
                // body.
                ArrayList<MessageUtils.PackageInfo> plugins = MessageUtils.getPackagesInfo(mContext, new Intent("com.caltelix.msg.plugin.action.LIST_PLUGINS"));
                if (null == plugins || plugins.isEmpty())
                    value = null;
                else {
                    ArrayList<CaltelixPluginMetaInfo> mPlugins = new ArrayList<CaltelixPluginMetaInfo>(plugins.size());
                    for (MessageUtils.PackageInfo x : plugins) {
                        // Each package becomes a meta record of its package name and version code.
                        mPlugins.add(new CaltelixPluginMetaInfo(x.mPackageName, Integer.valueOf(x.mVersionCode).intValue()));
                    }
                    value = mPlugins;
                }
                return value;
            }
        });
    }
    
    /**
     * With no language package set, falls back on the device locale: language "zh" in any case
     * gives "zh_cn", and anything else gives "en_us". Otherwise every occurrence of the package
     * prefix is removed, so "com.caltelix.msg.lang.fr_fr" becomes "fr_fr".
     */
    public String getCurrentLanuage() {
        String current = LanguageUtils.getCurrentLang(mContext);
        return (TextUtils.isEmpty(current)) ? (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") ? "zh_cn" : "en_us") :  current.replace("com.caltelix.msg.lang.", "");
    }
    
    public String getBuildId() {
        return getYpsItemValue("buildId");
    }
    
    public String getLanguage() {
        return getYpsItemValue("language");
    }
    
    public String getAuthKey() {
        return getYpsItemValue("authKey");
    }
    
    /**
     * Builds a fresh map on each call from the current value of each essential key. Being a
     * HashMap, it keeps no particular order.
     */
    public HashMap<String,String> getEssentialAttrs() {
        HashMap<String,String> essAttrs = new HashMap<String,String>();
        String attrValue;
        for (String x : CALTELIX_REG_ESSENTIAL_ATTRS) {
            attrValue = getYpsItemValue(x);
            essAttrs.put(x, attrValue);
        }
        return essAttrs;
    }
    
    /**
     * Returns null for a null list. Otherwise the output starts with a source element, followed by
     * items in list order. Items whose requestExTag is true are wrapped in a tag named by their
     * key; the rest contribute toXml as is. For keys theme then plugins, the result is the source
     * element, then a theme element, then the plugins element.
     */
    public String getXml(ArrayList<String> yKeys) {
        if (null == yKeys) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<source>1</source>");
        YpsMethod y;
        for (String x : yKeys) {
            y = mYpsItems.get(x);
            if (y.requestExTag()) {
                sb.append(String.format("<%s>%s</%s>", x, y.toXml(x), x));
            } else {
                sb.append(y.toXml(x));
            }
        }
        return sb.toString();
    }
}
