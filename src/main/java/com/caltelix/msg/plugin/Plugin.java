package com.caltelix.msg.plugin;

/**
 * The plugin packages the app knows and which of them are present.
 */
public class Plugin {
    /**
     * The intent action plugin activities answer; PluginUtils lists them through it.
     */
    public static final String ACTION_LIST_PLUGINS = "com.caltelix.msg.plugin.action.LIST_PLUGINS";
    public static final String PKG_REGINS = "com.caltelix.msg.plugin.regins";
    public static final String PKG_CUSTOM_NOTIFY = "com.caltelix.msg.plugin.custom_notify";

    /** Per-contact notification settings are read only while the custom-notify plugin is present. */
    public static boolean sHasCustomNotify = false;
}
