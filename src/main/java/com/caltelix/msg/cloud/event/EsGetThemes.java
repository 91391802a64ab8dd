/*
 * Event collecting theme metadata: addItem appends in call order, and getAllThemes returns the
 * live list itself rather than a copy.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

import com.caltelix.msg.cloud.data.ThemeMetaInfo;

import java.util.ArrayList;

public class EsGetThemes extends Event {

    ArrayList<ThemeMetaInfo> mThemes = new ArrayList<ThemeMetaInfo>();

    public void addItem(ThemeMetaInfo info) {
        mThemes.add(info);
    }

    public ArrayList<ThemeMetaInfo> getAllThemes() {
        return mThemes;
    }
}
