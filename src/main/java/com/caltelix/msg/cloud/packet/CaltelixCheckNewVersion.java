/*
 * Version-check IQ left at the default IQ type (GET in Smack), whose query sends the build id and
 * language taken from the ClientInfo singleton.
 */
package com.caltelix.msg.cloud.packet;

import com.caltelix.msg.phone.ClientInfo;

import org.jivesoftware.smack.packet.IQ;

public class CaltelixCheckNewVersion extends IQ {

    public CaltelixCheckNewVersion() {
        super();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // Both values are read each time the packet is serialized, not at construction, and are
        // inserted without XML escaping.
        sb.append("<query xmlns=\"com:caltelix:version\">")
                .append("<buildId>")
                .append(ClientInfo.getInstance().getBuildId())
                .append("</buildId>")
                .append("<language>")
                .append(ClientInfo.getInstance().getLanguage())
                .append("</language>")
                .append("</query>");
        return sb.toString();
    }

}
