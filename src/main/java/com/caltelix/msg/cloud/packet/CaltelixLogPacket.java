/*
 * SET IQ that serializes a list of CaltelixLog entries, each through its own toXml, inside a
 * contents element of the uploadLog query.
 */
package com.caltelix.msg.cloud.packet;

import com.caltelix.msg.cloud.data.CaltelixLog;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class CaltelixLogPacket extends IQ {

    private ArrayList<CaltelixLog> mLogs = null;

    public CaltelixLogPacket(ArrayList<CaltelixLog> logs) {
        super();
        mLogs = logs;
        this.setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"com:caltelix:service:uploadLog\">")
                .append("<contents>");
        // Entries appear in list order, and an empty list yields an empty contents element.
        for (CaltelixLog pl : mLogs) {
            sb.append(pl.toXml());
        }
        sb.append("</contents>")
                .append("</query>");
        return sb.toString();
    }

}
