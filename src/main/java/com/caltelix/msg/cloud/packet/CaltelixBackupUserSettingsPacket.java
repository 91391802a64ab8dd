/*
 * Builds the query from the held Settings when the packet is serialized: the settings text goes in
 * verbatim, and the setting id, when present, goes in Base64-encoded.
 */
package com.caltelix.msg.cloud.packet;

import android.text.TextUtils;

import com.caltelix.msg.cloud.data.Settings;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.Base64;

/**
 * IQ of type SET that backs up a user's settings under the "com:caltelix:us:setting" namespace.
 */
public class CaltelixBackupUserSettingsPacket extends IQ {

    Settings mSettings = null;

    public CaltelixBackupUserSettingsPacket(Settings set) {
        super();
        mSettings = set;
        this.setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        String settings = mSettings.getSettings();
        // A null or empty settings string still yields an empty settings element, so that element
        // is always sent.
        if (!TextUtils.isEmpty(settings)) {
            sb.append("<settings>").append(settings).append("</settings>");
        } else {
            sb.append("<settings>").append("").append("</settings>");
        }

        String setName = mSettings.getId();
        // The id is encoded from its bytes in the platform default charset; a null or empty id
        // leaves settingName out entirely.
        if (!TextUtils.isEmpty(setName)) {
            sb.append("<settingName>").append(Base64.encodeBytes(setName.getBytes())).append("</settingName>");
        }

        return String.format("<query xmlns=\"com:caltelix:us:setting\">%s</query>", sb.toString());
    }

}
