/*
 * Event holding a theme list that starts empty and has no accessors.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

import com.caltelix.msg.cloud.data.ThemeMetaInfo;

import java.util.ArrayList;

public class EsMrBeanProject extends Event {
    ArrayList<ThemeMetaInfo> mThemes = new ArrayList<ThemeMetaInfo>();
}
