/*
 * Reads theme settings from an XML resource and hands them out by string key. loadThemeConfig
 * picks a theme resource from the current theme name and calls load on the one shared instance.
 * load clears the key map, then parses the resource: Configuration attributes fill the ConfigInfo
 * header, and each Config tag becomes a ConfigData entry keyed by its source_id. The typed getters
 * look an entry up, check its value_type and convert its value, falling back (or throwing, for
 * colours) when the entry is absent or of another type. A static map turns built-in resource IDs
 * into these keys.
 */
package com.caltelix.msg.customui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.util.ThemeUtils;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The public string constants below are lookup keys: a getter finds an entry only when its
 * argument equals a Config tag's source_id attribute exactly, letter case included.
 */
public class UIConfig {
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////
    //////////////////// The Define id of Configuration XML
    ////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    // start of conversation list basic
    public static String CONVERSATION_LIST_BACKGROUND_PORTAIL         = "conversation_list_bg_p";
    public static String CONVERSATION_LIST_BACKGROUND_LANDSCAPE       = "conversation_list_bg_l";
    public static String CONVERSATION_LIST_PORTRAIT_SIZE              = "conversation_list_portrait_size";
    //                          name                                  |     value  of "value_type"
    //       name of sender      | default system sans font          |     string value: "font_file_name"/"font_name", this is for whole conversation list item
    //       name of sender      | default system Normal style       |     int string value: "logical",/"font_style". this is for whole conversation list item
    //       name of sender      | default name size                 |     int value: all names in conversation list will be using the same size defined here
    //       name of sender      | default text color                |     color value: the text color of conversation's names, "#AARRGGBB" format
    //  
    //       msg of sender       | default system sans font          |     string value
    //       msg of sender       | default system Normal style       |     string value
    //       msg of sender       | default msg size                  |     int value: all msgs in conversation list will be using the size defined here
    //       msg of sender       | default text color                |     color value: the text color of conversation's note list, "#AARRGGBB" format
    //               
    //       time of conversation| default system sans font          |     string value
    //       time of conversation| default system Normal style       |     string value
    //       time of conversation| default msg size                  |     int value: all msgs in conversation list will be using the size defined here
    //       time of conversation| default text color                |     color value: the text color of conversation's note list, "#AARRGGBB" format
    //       time of conversation| default text color                |     color value: the line color of split line, "#AARRGGBB" format
    public static String CONVERSATION_LIST_SENDER_FONT_PACKAGE        = "conversation_list_sender_font_pack"; // string value: will be the package name of the font
    /**
     * Each of these only names a key; the kind of value it should hold is given by the table
     * above, and any typed getter other than getString returns its fallback unless the tag's
     * value_type matches.
     */
    public static String CONVERSATION_LIST_SENDER_FONT_NAME           = "conversation_list_sender_font_name";
    public static String CONVERSATION_LIST_SENDER_FONT_STYLE          = "conversation_list_sender_font_style";
    public static String CONVERSATION_LIST_SENDER_FONT_SIZE           = "conversation_list_sender_font_size";
    public static String CONVERSATION_LIST_SENDER_FONT_COLOR          = "conversation_list_sender_font_color";
    public static String CONVERSATION_LIST_MSG_FONT_PACKAGE           = "conversation_list_msg_font_pack";
    public static String CONVERSATION_LIST_MSG_FONT_NAME              = "conversation_list_msg_font_name";
    public static String CONVERSATION_LIST_MSG_FONT_STYLE             = "conversation_list_msg_font_style";
    public static String CONVERSATION_LIST_MSG_FONT_SIZE              = "conversation_list_msg_font_size";
    public static String CONVERSATION_LIST_MSG_FONT_COLOR             = "conversation_list_msg_font_color";
    public static String CONVERSATION_LIST_TIME_FONT_PACKAGE          = "conversation_list_time_font_pack";
    public static String CONVERSATION_LIST_TIME_FONT_NAME             = "conversation_list_time_font_name";
    public static String CONVERSATION_LIST_TIME_FONT_STYLE            = "conversation_list_time_font_style";
    public static String CONVERSATION_LIST_TIME_FONT_SIZE             = "conversation_list_time_font_size";
    public static String CONVERSATION_LIST_TIME_FONT_COLOR            = "conversation_list_time_font_color";
    public static String CONVERSATION_LIST_SPLIT_LINE_COLOR           = "conversation_list_split_line_color";       

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // start of sms(group sms) message
    public static String GROUP_MSG_BACKGROUND_PORTAIL                 = "group_msg_bg_p";
    public static String GROUP_MSG_BACKGROUND_LANDSCAPE               = "group_msg_bg_l";
    public static String GROUP_MSG_PORTRAIT_SIZE                      = "group_msg_portrait_size";
    public static String GROUP_MSG_MODE                               = "group_msg_mode";
    //                          name of received msg    |               name of send to others msg      |
    //       background         |   value(resource res ID)          |      value(resource res ID)           |       pic file name(resource res ID)    
    //       font of message    |   value(string):"font_file_name"  |      value(string):"font_file_name"   |       font file name
    //       font family        |   value(string):"font family name"|      value(string):"font family name" |       font family name
    //       style of msg       |   value(string):"Bold"... "logical|"...|      value(string):"Bold Italic"...   |       BIBold.ttf...
    //       size of font       |   value(integer):                 |      value(integer):                  |       min size, max size?
    //       color of font      |   value(color): "#AARRGGBB"       |      value(color): "#AARRGGBB"        |       
    //       time color         |   value(color): "#AARRGGBB"       |
    public static String GROUP_MSG_RCV_MSG_BACKGROUND                 = "group_msg_rcv_msg_bg";
    public static String GROUP_MSG_SEND_MSG_BACKGROUND                = "group_msg_send_msg_bg";
    public static String GROUP_MSG_RCV_MSG_FONT_PACKAGE               = "group_msg_rcv_msg_font_pack";
    public static String GROUP_MSG_RCV_MSG_FONT_NAME                  = "group_msg_rcv_msg_font_name";
    public static String GROUP_MSG_RCV_MSG_FONT_STYLE                 = "group_msg_rcv_msg_font_style";
    public static String GROUP_MSG_RCV_MSG_FONT_SIZE                  = "group_msg_rcv_msg_font_size";
    public static String GROUP_MSG_RCV_MSG_FONT_COLOR                 = "group_msg_rcv_msg_font_color";
    public static String GROUP_MSG_SEND_MSG_FONT_PACKAGE              = "group_msg_send_msg_font_pack";
    public static String GROUP_MSG_SEND_MSG_FONT_NAME                 = "group_msg_send_msg_font_name";
    public static String GROUP_MSG_SEND_MSG_FONT_STYLE                = "group_msg_send_msg_font_style";
    public static String GROUP_MSG_SEND_MSG_FONT_SIZE                 = "group_msg_send_msg_font_size";
    public static String GROUP_MSG_SEND_MSG_FONT_COLOR                = "group_msg_send_msg_font_color";
    public static String GROUP_MSG_TIME_FONT_PACKAGE                  = "group_msg_time_font_pack";
    public static String GROUP_MSG_TIME_FONT_NAME                     = "group_msg_time_font_name";
    public static String GROUP_MSG_TIME_FONT_STYLE                    = "group_msg_time_font_style";
    public static String GROUP_MSG_TIME_FONT_SIZE                     = "group_msg_time_font_size";
    public static String GROUP_MSG_TIME_FONT_COLOR                    = "group_msg_time_font_color";    
    public static String GROUP_MSG_TIME_FORMAT                        = "group_msg_time_format"; // formatstring eg. "day month year hour:minute:second"  

    /**
     * getBoolean answers true for keys like these only when the tag's value_type is boolean and
     * its value is "true" in any letter case; a missing tag reads as false.
     */
    public static String GROUP_MSG_SHOW_MSG_COUNTS                    = "group_msg_show_msg_counts";
    public static String GROUP_MSG_SHOW_ERR_ICON                      = "group_msg_show_err_icon";
    public static String GROUP_MSG_SHOW_MMS_ICON                      = "group_msg_show_mms_icon"; // show if this is an mms
    public static String GROUP_MSG_SHOW_SMILEY_ICON                   = "group_msg_show_smiley_icon"; // show smily icon
    
    // start of label message list
    public static String LABEL_MSG_LIST_BACKGROUND_PORTAIL            = "label_msg_list_bg_p";
    public static String LABEL_MSG_LIST_BACKGROUND_LANDSCAPE          = "label_msg_list_bg_l";
    public static String LABEL_MSG_LIST_PORTRAIT_SIZE                 = "label_msg_list_portrait_size";
    public static String LABEL_MSG_LIST_MSG_FONT_PACKAGE              = "label_msg_list_msg_font_pack";
    public static String LABEL_MSG_LIST_MSG_FONT_NAME                 = "label_msg_list_msg_font_name";
    public static String LABEL_MSG_LIST_MSG_FONT_STYLE                = "label_msg_list_msg_font_style";
    public static String LABEL_MSG_LIST_MSG_FONT_SIZE                 = "label_msg_list_msg_font_size";
    public static String LABEL_MSG_LIST_MSG_FONT_COLOR                = "label_msg_list_msg_font_color";
    public static String LABEL_MSG_LIST_MSG_STATUS_FONT_PACKAGE       = "label_msg_list_msg_status_font_pack";
    public static String LABEL_MSG_LIST_MSG_STATUS_FONT_NAME          = "label_msg_list_msg_status_font_name";
    public static String LABEL_MSG_LIST_MSG_STATUS_FONT_STYLE         = "label_msg_list_msg_status_font_style";
    public static String LABEL_MSG_LIST_MSG_STATUS_FONT_SIZE          = "label_msg_list_msg_status_font_size";
    public static String LABEL_MSG_LIST_MSG_STATUS_FONT_COLOR         = "label_msg_list_msg_status_font_color";
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // xml definition
    ///////////////////////////////////////////////////////////////////////////////////////////////
	protected static String XML_NAMESPACE                             = "";
	
    // configuration node name
    protected static String XML_CONFIGURATION_NODE_NAME               = "Configuration";
    /**
     * Attribute names looked for on the Configuration tag and copied into mConfigInfo; they are
     * matched by exact name, and any other attribute on that tag is ignored.
     */
    protected static String XML_CONFIGURATION_ATT_NAME                = "name";
    protected static String XML_CONFIGURATION_ATT_CALTELIX_VERSION       = "caltelix_version";
    protected static String XML_CONFIGURATION_ATT_BASE_THEME_NAME     = "base_theme_name";
    protected static String XML_CONFIGURATION_ATT_AUTHOR              = "author";
    protected static String XML_CONFIGURATION_ATT_CREATE_TIME         = "create_time";
    
    // data node name
    protected static String XML_CONFIG_NODE_NAME                      = "Config";
    /**
     * The three attributes of a Config tag; source_id becomes the map key, so a later tag with the
     * same source_id replaces an earlier one.
     */
    protected static String XML_CONFIG_ATT_SOURCE_ID                  = "source_id";
    protected static String XML_CONFIG_ATT_VALUE_TYPE                 = "value_type";
    protected static String XML_CONFIG_ATT_VALUE                      = "value";       // the value is dependent on the valueType
    
    // value type
    protected static String TYPE_INT                                  = "int";         // integer value 
    /**
     * value_type strings are compared with equals, so case matters: a tag with value_type "Int" is
     * stored but never matched by getInt.
     */
    protected static String TYPE_STRING                               = "string";      // string value
    protected static String TYPE_LONG                                 = "long";        // long value
    protected static String TYPE_FLOAT                                = "float";       // float value
    protected static String TYPE_BOOL                                 = "boolean";     // bool value 
    protected static String TYPE_COLOR                                = "color";       // color value, string in "#AARRGGBB" format
    /**
     * Besides marking a file path for BitmapDrawable, this string also serves as the resource type
     * name passed to getIdentifier when getDrawable resolves a "resource" entry.
     */
    protected static String TYPE_DRAWABLE                             = "drawable";    // picture file name with path
    /**
     * getDrawable looks the named resource up as a drawable, while getResourceID lets the caller
     * choose the resource type.
     */
    protected static String TYPE_RESOURCE                             = "resource";    // value is the name of a resource in the app package
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////
    // icons ids
    public static String TOP_PANEL_BG                                 = "top_panel_bg";
    /**
     * These keys are paired with built-in drawables in mConfigResourceMap, so a theme overrides
     * such a drawable by giving a Config tag with the same source_id.
     */
    public static String BOTTOM_PANEL_BG                              = "bottom_panel_bg";
    public static String TITLE_MENU_BG                                = "title_menu_bg";
    public static String TITLEBAR_BG                                  = "titlebar_bg";
    public static String IC_UNREAD                                    = "ic_unread";
    public static String UNREAD_BG                                    = "unread_bg";
    public static String BACKGROUND                                   = "background";
    public static String FOOTER_BUTTON_BG                             = "footer_button_bg";
    public static String LEFT_ARROW_BUTTON                            = "left_arrow_button";
    public static String RIGHT_ARROW_BUTTON                           = "right_arrow_button";
    public static String SMS_SPLIT_LINES                              = "sms_split_lines";
    // start of contacts
    public static String CONTACT_TAB_BG                               = "contact_tab_bg";
    public static String CONTACT_SEARCH_PANEL_BG                      = "contact_search_panel_bg";
    public static String GROUP_TAB_SELECTOR_BG                        = "group_tab_selector_bg";
    public static String CONTACT_TAB_SELECTOR_BG                      = "contact_tab_selector_bg";
    public static String RECENT_TAB_SELECTOR_BG                       = "recent_tab_selector_bg";
    public static String EDITTEXT_BACKGROUND                          = "edittext_background";
    public static String LIST_DIVIDER                                 = "list_divider";
    public static String LIST_SELECTOR                                = "list_selector";
    public static String IC_CONTACT_PICTURE                           = "ic_contact_picture";
    public static String IC_CONTACT_EXIST                             = "ic_contact_exist";
    public static String IC_CONTACT_GROUP                             = "ic_contact_group";
    // start of popup
    public static String POPUP_CONTENT_BACKGROUND                     = "popup_content_background";
    public static String POPUP_BUTTON                                 = "popup_button";
    public static String POPUP_EDIT_BG                                = "popup_edit_bg";
    public static String POPUP_TITLE_BACKGROUND                       = "popup_title_background";
    public static String POPUP_UNDER_BACKGROUND                       = "popup_under_background";

    // bubble res
    public static String CHAT_BUBBLE_LEFT                             = "chat_bubble_left";
    public static String CHAT_BUBBLE_RIGHT                            = "chat_bubble_right";
    public static String CHAT_LIST_LEFT                               = "chat_list_left";
    public static String CHAT_LIST_RIGHT                              = "chat_list_right";
    public static String AVATAR_BG                                    = "avatar_bg";
    public static String ICON_MMS                                     = "icon_mms";
    
    // chat page
    public static String BTN_TO                                       = "btn_to";
    public static String BTN_ATTACH                                   = "btn_attach";
    public static String BTN_SHOW_KEYBOARD                            = "btn_show_keyboard";
    public static String BTN_SEND                                     = "btn_send";
    // title menu
    public static String TITLE_MENU_CALL                              = "title_menu_call";
    public static String TITLE_MENU_NEW                               = "title_menu_new";
    public static String TITLE_MENU_SEARCH                            = "title_menu_search";
    // popup
    public static String POPUP_AVATAR                                 = "popup_avatar";
    public static String POPUP_BOTTOM_BG                              = "popup_bottom_bg";
    public static String POPUP_MID_BG                                 = "popup_mid_bg";
    public static String POPUP_UPPER_BG                               = "popup_upper_bg";
    public static String POPUP_FORK                                   = "popup_fork";
    public static String POPUP_BTN_NORMAL                             = "popup_btn_normal";
    public static String POPUP_BTN_PRESSED                            = "popup_btn_pressed";
    /**
     * Holds the same string as POPUP_BUTTON, so both constants reach one and the same map entry.
     */
    public static String POPUP_BTN                                    = "popup_button";
    public static String POPUP_CANCEL_BTN                             = "popup_cancel_button";
    
    // Text color
    public static String TEXT_CONTENT                                 = "text_content";
    public static String TEXT_CONTENT_COMMENT                         = "text_content_comment";
    public static String TEXT_CONTENT_LINK                            = "text_content_link";
    public static String TEXT_FOLDER_COUNTER                          = "text_folder_counter";
    public static String TEXT_TITLE                                   = "text_title";
    public static String ITEM_TITLE                                   = "item_title";
    public static String ITEM_CONTENT                                 = "item_content";
    public static String BUBBLE_TEXT_CONTENT                          = "bubble_text_content";
    public static String BUBBLE_LEFT_TEXT                             = "bubble_left_text";
    public static String BUBBLE_RIGHT_TEXT                            = "bubble_right_text";
    public static String BUBBLE_TEXT_COMMENT                          = "bubble_text_comment";
    /**
     * The key string is "button", the same as the colour resource paired with it below, not a form
     * of the constant's name.
     */
    public static String FOOTER_BUTTON_TEXT_COLOR                     = "button";
    public static String POPUP_FOOTER_BUTTON_TEXT_COLOR               = "popup_button_text_color";
    public static String POPUP_CONTENT_TEXT_COLOR                     = "popup_text_color";
    public static String POPUP_CONTACT_NAME_TEXT_COLOR               = "popup_contact_name_text_color";
    public static String POPUP_UPPER_LAYOUT_TEXT_COLOR               = "popup_upper_layout_text_color";
    
	/**
	 * Shared instance, created on the first getInstance call and kept for the rest of the process.
	 */
	private static UIConfig mInstance                                 = null;
	/**
	 * Maps a built-in drawable or colour resource ID to the theme key that may replace it; static,
	 * so it is independent of whichever theme is loaded.
	 */
	private static final HashMap<Integer, String> mConfigResourceMap  = new HashMap<Integer, String>();
	static{
	    // Filled once when the class is loaded; adding a themable resource means adding both a key
	    // constant above and a put here.
	    mConfigResourceMap.put(R.drawable.top_panel_background_df, TOP_PANEL_BG);
        mConfigResourceMap.put(R.drawable.bottom_panel_background_df, BOTTOM_PANEL_BG);
        mConfigResourceMap.put(R.drawable.title_menu_bg_df, TITLE_MENU_BG);
        mConfigResourceMap.put(R.drawable.titlebar_background_df, TITLEBAR_BG);
        mConfigResourceMap.put(R.drawable.ic_unread_df, IC_UNREAD);
        mConfigResourceMap.put(R.drawable.unread_bg_df, UNREAD_BG);
        mConfigResourceMap.put(R.drawable.background_df, BACKGROUND);
        mConfigResourceMap.put(R.drawable.footer_button_df, FOOTER_BUTTON_BG);
        mConfigResourceMap.put(R.drawable.left_arrow_df, LEFT_ARROW_BUTTON);
        mConfigResourceMap.put(R.drawable.right_arrow_df, RIGHT_ARROW_BUTTON);
        mConfigResourceMap.put(R.drawable.sms_split_lines_df, SMS_SPLIT_LINES);
        
        // contacts
        mConfigResourceMap.put(R.drawable.contact_tab_bg_df, CONTACT_TAB_BG);
        mConfigResourceMap.put(R.drawable.contact_search_panel_bg_df, CONTACT_SEARCH_PANEL_BG);
        mConfigResourceMap.put(R.drawable.group_tab_selector_df, GROUP_TAB_SELECTOR_BG);
        mConfigResourceMap.put(R.drawable.contact_tab_selector_df, CONTACT_TAB_SELECTOR_BG);
        mConfigResourceMap.put(R.drawable.recent_tab_selector_df, RECENT_TAB_SELECTOR_BG);
        mConfigResourceMap.put(R.drawable.edit_text_bg_df, EDITTEXT_BACKGROUND);
        mConfigResourceMap.put(R.drawable.list_divider_df, LIST_DIVIDER);
        mConfigResourceMap.put(R.drawable.list_selector_df, LIST_SELECTOR);
        mConfigResourceMap.put(R.drawable.ic_contact_picture_df, IC_CONTACT_PICTURE);
        mConfigResourceMap.put(R.drawable.ic_contact_exist_df, IC_CONTACT_EXIST);
        mConfigResourceMap.put(R.drawable.ic_contact_group_df, IC_CONTACT_GROUP);
        
        // popup
        mConfigResourceMap.put(R.drawable.popup_content_background_df, POPUP_CONTENT_BACKGROUND);
        mConfigResourceMap.put(R.drawable.popup_button_df, POPUP_BUTTON);
        mConfigResourceMap.put(R.drawable.popup_edit_bg_df, POPUP_EDIT_BG);
        mConfigResourceMap.put(R.drawable.popup_title_background_df, POPUP_TITLE_BACKGROUND);
        mConfigResourceMap.put(R.drawable.popup_under_background_df, POPUP_UNDER_BACKGROUND);
        
        // bubble res
        mConfigResourceMap.put(R.drawable.chat_bubble_left_df, CHAT_BUBBLE_LEFT);
        mConfigResourceMap.put(R.drawable.chat_bubble_right_df, CHAT_BUBBLE_RIGHT);
        mConfigResourceMap.put(R.drawable.chat_list_left_df, CHAT_LIST_LEFT);
        mConfigResourceMap.put(R.drawable.chat_list_right_df, CHAT_LIST_RIGHT);
        mConfigResourceMap.put(R.drawable.avatar_bg_df, AVATAR_BG);
        mConfigResourceMap.put(R.drawable.icon_mms_df, ICON_MMS);
        
        // chat page and title menu
        mConfigResourceMap.put(R.drawable.btn_to_df, BTN_TO);
        mConfigResourceMap.put(R.drawable.btn_attach_df, BTN_ATTACH);
        mConfigResourceMap.put(R.drawable.btn_send_df, BTN_SEND);
        mConfigResourceMap.put(R.drawable.btn_show_keyboard_df, BTN_SHOW_KEYBOARD);
        mConfigResourceMap.put(R.drawable.title_menu_call_df, TITLE_MENU_CALL);
        mConfigResourceMap.put(R.drawable.title_menu_new_df, TITLE_MENU_NEW);
        mConfigResourceMap.put(R.drawable.title_menu_search_df, TITLE_MENU_SEARCH);
        
        mConfigResourceMap.put(R.drawable.popup_bottom_bg_df, POPUP_BOTTOM_BG);
        mConfigResourceMap.put(R.drawable.popup_mid_bg_df, POPUP_MID_BG);
        mConfigResourceMap.put(R.drawable.popup_upper_bg_df, POPUP_UPPER_BG);
        mConfigResourceMap.put(R.drawable.popup_fork_df, POPUP_FORK);
        mConfigResourceMap.put(R.drawable.popup_btn_normal_df, POPUP_BTN_NORMAL);
        mConfigResourceMap.put(R.drawable.popup_btn_pressed_df, POPUP_BTN_PRESSED);
        // R.drawable.popup_button_df is put a second time here; POPUP_BTN and POPUP_BUTTON hold
        // the same string, so the stored value does not change.
        mConfigResourceMap.put(R.drawable.popup_button_df, POPUP_BTN);
        mConfigResourceMap.put(R.drawable.popup_cancel_btn_df, POPUP_CANCEL_BTN);
        
        // text color
        mConfigResourceMap.put(R.color.text_content, TEXT_CONTENT);
        mConfigResourceMap.put(R.color.text_content_comment, TEXT_CONTENT_COMMENT );
        mConfigResourceMap.put(R.color.text_content_link, TEXT_CONTENT_LINK);
        mConfigResourceMap.put(R.color.text_folder_counter, TEXT_FOLDER_COUNTER);
        mConfigResourceMap.put(R.color.text_title, TEXT_TITLE);
        mConfigResourceMap.put(R.color.item_title, ITEM_TITLE);
        mConfigResourceMap.put(R.color.item_content, ITEM_CONTENT);
        mConfigResourceMap.put(R.color.bubble_text_content, BUBBLE_TEXT_CONTENT);
        mConfigResourceMap.put(R.color.bubble_left_text, BUBBLE_LEFT_TEXT);
        mConfigResourceMap.put(R.color.bubble_right_text, BUBBLE_RIGHT_TEXT);
        mConfigResourceMap.put(R.color.bubble_text_comment, BUBBLE_TEXT_COMMENT);
        mConfigResourceMap.put(R.color.button, FOOTER_BUTTON_TEXT_COLOR);
        mConfigResourceMap.put(R.color.popup_button_text_color_df, POPUP_FOOTER_BUTTON_TEXT_COLOR);
        mConfigResourceMap.put(R.color.popup_text_color_df, POPUP_CONTENT_TEXT_COLOR);
        mConfigResourceMap.put(R.color.popup_contact_name_text_color_df, POPUP_CONTACT_NAME_TEXT_COLOR);
        mConfigResourceMap.put(R.color.popup_upper_layout_text_color_df, POPUP_UPPER_LAYOUT_TEXT_COLOR);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected String mXmlFileName                                     = null;
	/**
	 * Header taken from the Configuration tag; load does not clear it, so attributes missing from
	 * a new file keep their old values.
	 */
	protected ConfigInfo mConfigInfo                                  = null;
	/**
	 * Key to entry map that every getter reads; emptied by resetConfigData and refilled by
	 * readResourceXML.
	 */
	protected HashMap<String, ConfigData> mConfigDataMap              = null;
	
	/**
	 * Protected, so instances come from getInstance or a subclass. The fields start null, so both
	 * checks pass here, leaving an empty header and an empty map; the getters rely on this when
	 * they call isEmpty without a null check.
	 */
	protected UIConfig() {
	    if (mConfigInfo == null) {
	        mConfigInfo = new ConfigInfo();
	    }
	    
	    if(mConfigDataMap == null) {
	        mConfigDataMap = new HashMap<String, UIConfig.ConfigData>();
	    }
	}
	
	/**
	 * Chooses the theme XML from the theme name ThemeUtils reports and loads it into the shared
	 * instance; the result of load is not used here.
	 */
	public static void loadThemeConfig(Context mContext) {
	    String themeConfigValue = ThemeUtils.getCurrentTheme(mContext);
	    Log.d("UIConfig", "themeConfigValue:" + themeConfigValue);
        // For example, "theme_default" loads sys_default_theme_cfg and "theme_black" loads
        // sys_black_theme_cfg; any other name falls to the last branch.
        if ("theme_default".equals(themeConfigValue)) {
            UIConfig.getInstance().load(mContext, R.xml.sys_default_theme_cfg);
        }else if("theme_black".equals(ThemeUtils.getCurrentTheme(mContext))){
        	UIConfig.getInstance().load(mContext, R.xml.sys_black_theme_cfg);
        }else {
            // With the map cleared, every getter returns its fallback, -1, null or false, and
            // getColor throws, so callers keep their built-in look.
            UIConfig.getInstance().resetConfigData();
        }
	}
	
	/**
	 * Lazily created on the first call and reused afterwards, so every caller sees the data of the
	 * most recent load.
	 */
	public static UIConfig getInstance() {
        if (mInstance == null)
        {
            mInstance = new UIConfig();
        }
        return mInstance;
    }
	
	protected void setConfigFilename(String filename) {
	    mXmlFileName = filename;
	}
	
	public String getConfigFilename() {
	    return mXmlFileName;
	}
	
	/**
	 * ConfigInfo is an inner class, so it is built from this instance; the new header replaces the
	 * current one as a whole.
	 */
	public void setConfigInfo(String name, String caltelixVersion, String baseThemeName, String author, long createtime) {
	    setConfigInfo(new ConfigInfo(name, caltelixVersion, baseThemeName, author, createtime));
	}
	
    public void setConfigInfo(ConfigInfo ci) {
        mConfigInfo = ci;
    }
    
    public ConfigInfo getConfigInfo() {
        return mConfigInfo;
    }
    
    /**
     * Type and value are not checked here; a bad value only shows when a getter parses it and
     * returns its fallback.
     */
    public void addConfigData(String sourceID, String valueType, String value) {
        addConfigData(new ConfigData(sourceID, valueType, value));
    }
    
    /**
     * A null entry is skipped; an entry with an mId already present replaces the old one, and an
     * entry whose mId is null is stored under the null key, which HashMap allows.
     */
    public void addConfigData(ConfigData cd) {
        Log.d("UIConfig", "addConfigData:" + cd);
        if (cd != null) {
            mConfigDataMap.put(cd.mId, cd);
        }
    }
    
    /**
     * Returns false only when the parser reports an XML or I/O error; entries read before the
     * error stay in the map.
     */
    public boolean load(Context context, int resID) {
        // Clearing first keeps keys from the previous theme from leaking into the new one when the
        // new file leaves them out.
        resetConfigData();
        return readResourceXML(context, resID);
    }
    
    /**
     * Empties the map so the getters fall back; the ConfigInfo header is left as it is.
     */
    public void resetConfigData() {
        if (mConfigDataMap != null) {
            mConfigDataMap.clear();
        }
        
        setConfigFilename(null);
    }

	/**
	 * True when the resource ID is one of the built-in resources listed in the static block,
	 * whatever theme is loaded.
	 */
	public static boolean isHadAdditionalSetting(int resID){
		return mConfigResourceMap.containsKey(resID);
	}
	
	/**
	 * Returns the key for a built-in resource, or null when it is not listed; for example
	 * R.drawable.top_panel_background_df gives "top_panel_bg", which can then be passed to
	 * getDrawable.
	 */
	public static String getConfigResStringByResID(int resID){
		return mConfigResourceMap.get(resID);
	}
	
    /**
     * Returns the parsed value only when the entry exists and its value_type is int; a value that
     * does not parse is caught and printed, and -1 comes back, the same as for a missing key.
     */
    public int getInt(String id) {
        try {
            if (!mConfigDataMap.isEmpty()) {
                ConfigData cd = mConfigDataMap.get(id);
                if ((cd != null) && (TYPE_INT.equals(cd.mValueType))) {
                    // For example value "14" with type "int" returns 14, while "14" with type
                    // "string" skips this and gives -1.
                    return Integer.parseInt(cd.mValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        // -1 also stands for "not set", so a theme that stores -1 cannot be told apart from one
        // that stores nothing.
        return -1;
    }
    
    /**
     * Ignores value_type, so it returns the raw text of any entry, such as "#FF000000" for a
     * colour; it is null when the key is absent or the tag had no value attribute.
     */
    public String getString(String id) {
        try {
            if (!mConfigDataMap.isEmpty()) {
                ConfigData cd = mConfigDataMap.get(id);
                if ((cd != null) ) {
                    return cd.mValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return null;
    }
    
    /**
     * Same pattern as getInt: only a float-typed entry is parsed, and -1.0f covers a missing key,
     * another type or a value that fails to parse.
     */
    public float getFloat(String id) {
        try {
            if (!mConfigDataMap.isEmpty()) {
                ConfigData cd = mConfigDataMap.get(id);
                if ((cd != null) && (TYPE_FLOAT.equals(cd.mValueType))) {
                    return Float.parseFloat(cd.mValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return -1.0f;
    }
    
    /**
     * Boolean.parseBoolean never throws; it gives true only for "true" in any case, so "yes" or
     * "1" read as false.
     */
    public boolean getBoolean(String id) {
        try {
            if (!mConfigDataMap.isEmpty()) {
                ConfigData cd = mConfigDataMap.get(id);
                if ((cd != null) && (TYPE_BOOL.equals(cd.mValueType))) {
                    return Boolean.parseBoolean(cd.mValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return false;
    }
    
    /**
     * Unlike the other getters this throws, so callers must catch Resources.NotFoundException to
     * fall back to their own colour.
     */
    public int getColor(String id) throws Resources.NotFoundException {
        if (mConfigDataMap.isEmpty()) {
            throw new Resources.NotFoundException();
        } else {
            ConfigData cd = mConfigDataMap.get(id);
            if ((cd != null) && (TYPE_COLOR.equals(cd.mValueType))) {
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB"; "#FF0000" gives 0xFFFF0000,
                // opaque red. A malformed string throws IllegalArgumentException, which this
                // method does not catch.
                return Color.parseColor(cd.mValue);
            }
        }
       
        throw new Resources.NotFoundException();
    }
    
    /**
     * Builds a drawable in one of three ways by value_type: a named app drawable, a bitmap file
     * path, or a plain colour; every other case, and any exception, gives null.
     */
    public Drawable getDrawable(Context context, String id) {
        try {
            if (!mConfigDataMap.isEmpty()) {
                ConfigData cd = mConfigDataMap.get(id);
                if ((cd != null) && (TYPE_RESOURCE.equals(cd.mValueType))) {
                    ApplicationInfo appInfo = context.getApplicationInfo();
                    // getIdentifier returns 0 when no drawable has that name; getDrawable(0) then
                    // throws NotFoundException, which the catch below turns into null.
                    int resID = context.getResources().getIdentifier(cd.mValue, TYPE_DRAWABLE, appInfo.packageName);
                    return context.getResources().getDrawable(resID);
                }
                else if ((cd != null) && (TYPE_DRAWABLE.equals(cd.mValueType))) {
                    // The value is a file path that is decoded into a bitmap.
                    return new BitmapDrawable(cd.mValue);
                }
                else if ((cd != null) && (TYPE_COLOR.equals(cd.mValueType))) {
                    // A colour entry becomes a solid ColorDrawable, so a theme can replace an
                    // image with a flat fill.
                    return new ColorDrawable(Color.parseColor(cd.mValue));
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the caller receives null and must keep its default
            // drawable.
            Log.d("UIConfig", e.toString());
        }
       
        return null;
    }
    
    /**
     * Resolves a "resource" entry's value as a name of the given type in this app's package, for
     * example resType "drawable" or "color".
     */
    public int getResourceID(Context context, String id, String resType) {
        try {
            if (!mConfigDataMap.isEmpty()) {
                ConfigData cd = mConfigDataMap.get(id);
                if ((cd != null) && (TYPE_RESOURCE.equals(cd.mValueType))) {
                    ApplicationInfo appInfo = context.getApplicationInfo();
                    // getIdentifier itself returns 0 for an unknown name, so a result of 0 means
                    // either "not configured" or "name not found".
                    return context.getResources().getIdentifier(cd.mValue, resType, appInfo.packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        // Returned when the map is empty, the key is absent, the type is not resource, or an
        // exception was caught.
        return 0;
    }
    
    /**
     * Walks the compiled XML event by event, reacting only to start tags; tags are matched by name
     * at any depth, and text and end tags are skipped.
     */
    private boolean readResourceXML(Context context, int resID) {
        boolean result = true;
        
        // Reads a compiled XML resource from the app; a resID that is not an XML resource makes
        // getXml throw, which is not caught here.
        XmlResourceParser xrp = context.getResources().getXml(resID);
        try {
            // The parser begins at START_DOCUMENT, so the first pass does nothing but advance.
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT)
            {
                if (xrp.getEventType() == XmlResourceParser.START_TAG)
                {
                    String nodename = xrp.getName();
                    // Configuration attributes overwrite the shared header; several Configuration
                    // tags would each overwrite what the previous one set.
                    if (XML_CONFIGURATION_NODE_NAME.equals(nodename)) {
                        int attrCnt = xrp.getAttributeCount();
                        for (int i = 0; i<attrCnt; i++) 
                        {
                            if (XML_CONFIGURATION_ATT_NAME.equals(xrp.getAttributeName(i))) {
                                mConfigInfo.mName = xrp.getAttributeValue(i);
                            } else if (XML_CONFIGURATION_ATT_CALTELIX_VERSION.equals(xrp.getAttributeName(i))) {
                                mConfigInfo.mCaltelixVersion = xrp.getAttributeValue(i);
                            } else if (XML_CONFIGURATION_ATT_BASE_THEME_NAME.equals(xrp.getAttributeName(i))) {
                                mConfigInfo.mBaseThemeName = xrp.getAttributeValue(i);
                            } else if (XML_CONFIGURATION_ATT_AUTHOR.equals(xrp.getAttributeName(i))) {
                                mConfigInfo.mAuthor = xrp.getAttributeValue(i);
                            } else if (XML_CONFIGURATION_ATT_CREATE_TIME.equals(xrp.getAttributeName(i))) {
                                // A create_time that is not a whole number throws
                                // NumberFormatException, which neither catch clause below handles,
                                // so it leaves load as an exception.
                                mConfigInfo.mCreateTime = Long.valueOf(xrp.getAttributeValue(i));
                            }
                        }
                    } else if (XML_CONFIG_NODE_NAME.equals(nodename)) {
                        // A fresh entry per tag; attributes the tag lacks stay null, so a tag
                        // without source_id is stored under the null key.
                        ConfigData cd = new ConfigData();
                        int attrCnt = xrp.getAttributeCount();
                        for (int i = 0; i<attrCnt; i++) 
                        {
                            if (XML_CONFIG_ATT_SOURCE_ID.equals(xrp.getAttributeName(i))) {
                                cd.mId = xrp.getAttributeValue(i);
                            } else if (XML_CONFIG_ATT_VALUE_TYPE.equals(xrp.getAttributeName(i))) {
                                cd.mValueType = xrp.getAttributeValue(i);
                            } else if (XML_CONFIG_ATT_VALUE.equals(xrp.getAttributeName(i))) {
                                cd.mValue = xrp.getAttributeValue(i);
                            } 
                        }
                        
                        // Goes through addConfigData, so a repeated source_id replaces the earlier
                        // entry.
                        addConfigData(cd);
                    }
                   
                } else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
                    
                } else if (xrp.getEventType() == XmlResourceParser.TEXT) {
                   //do nothing since the text under node is useless now, will not use it
                }
                // Advancing at the end of every pass is what moves the loop forward; without it
                // the same event would repeat forever.
                xrp.next();
            }
        } catch (XmlPullParserException e) {
            // Parsing stops at the first malformed spot; entries added before it remain and the
            // method returns false.
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    /**
     * Header of a loaded theme; inner, so every instance is tied to a UIConfig. The no-argument
     * form leaves all strings null and the time 0, which is what a file without a Configuration
     * tag leaves in place.
     */
    public class ConfigInfo {
        public String mName = null;
        public String mCaltelixVersion = null;
        public String mBaseThemeName = null;
        public String mAuthor = null;
        public long mCreateTime = 0L;
        
        public ConfigInfo() {
            mName = null;
            mCaltelixVersion = null;
            mBaseThemeName = null;
            mAuthor = null;
            mCreateTime = 0;
        }
        
        public ConfigInfo(String name, String caltelixVersion, String baseThemeName, String author, long createtime) {
            mName = name;
            mCaltelixVersion = caltelixVersion;
            mBaseThemeName = baseThemeName;
            mAuthor = author;
            mCreateTime = createtime;
        }
    }
    
    /**
     * One Config tag's attributes kept as raw strings; conversion happens only when a getter reads
     * the entry.
     */
    protected class ConfigData {
        public String mId = null;
        public String mValueType  = null;
        public String mValue = null; 
        
        public ConfigData() {
            mId = null;
            mValueType  = null;
            mValue = null; 
        }
        
        public ConfigData(String id, String valuetype, String value) {
            mId = id;
            mValueType = valuetype;
            mValue = value;
        }

        @Override
        public String toString() {
            return "ConfigData [mId=" + mId + ", mValueType=" + mValueType
                    + ", mValue=" + mValue + "]";
        }
    }
}
