/*
 * SET IQ whose info query body is ClientInfo.getXml for the chosen keys, generated when the packet
 * is serialized rather than when it is built.
 */
package com.caltelix.msg.cloud.packet;

import com.caltelix.msg.phone.ClientInfo;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class CaltelixSetClientInfoPacket extends IQ {

    ArrayList<String> mKeys = null;

    public CaltelixSetClientInfoPacket(ArrayList<String> keys) {
        super();
        this.setType(Type.SET);

        mKeys = keys;
    }

    @Override
    public String getChildElementXML() {
        String ret = "<query xmlns=\"com:caltelix:us:info\">" + ClientInfo.getInstance().getXml(mKeys) + "</query>";

        return ret;
    }

}
