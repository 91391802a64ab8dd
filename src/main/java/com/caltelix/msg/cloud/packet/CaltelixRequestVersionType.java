/*
 * SET IQ that sends a participation user type and, optionally, a Base64-encoded email.
 */
package com.caltelix.msg.cloud.packet;

import android.text.TextUtils;

import com.caltelix.msg.cloud.XmppClient;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.Base64;

public class CaltelixRequestVersionType extends IQ {

    /**
     * Defaults to the stable type, but the constructor always overwrites it.
     */
    int mType = XmppClient.RELEASE_TYPE_STABLE;
    String mEmail = "";

    public CaltelixRequestVersionType(int type, String email) {
        super();

        mType = type;
        mEmail = email;

        this.setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"com:caltelix:participation\">")
                .append(String.format("<userType>%d</userType>", mType));

        // A null or empty email leaves the element out; otherwise its default-charset bytes are
        // Base64-encoded.
        if (!TextUtils.isEmpty(mEmail)) {
            sb.append("<email>").append(Base64.encodeBytes(mEmail.getBytes())).append("</email>");
        }

        sb.append("</query>");

        return sb.toString();
    }

}
