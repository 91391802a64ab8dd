/*
 * Default-type IQ with a fixed query that asks the preview namespace for items of type theme.
 */
package com.caltelix.msg.cloud.packet;

import org.jivesoftware.smack.packet.IQ;

public class CaltelixGetThemesPacket extends IQ {

    public CaltelixGetThemesPacket() {
        super();
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"com:caltelix:service:preview\"><type>theme</type></query>";
    }

}
