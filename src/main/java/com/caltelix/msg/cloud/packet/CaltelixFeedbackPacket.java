/*
 * Keeps the Feedback object and builds its XML only at serialization time, placing the toXml
 * output inside the query element.
 */
package com.caltelix.msg.cloud.packet;

import com.caltelix.msg.cloud.data.Feedback;

import org.jivesoftware.smack.packet.IQ;

/**
 * SET IQ wrapping feedback XML in the "com:caltelix:sms:feedback" namespace.
 */
public class CaltelixFeedbackPacket extends IQ {
    Feedback mFeedback = null;

    public CaltelixFeedbackPacket(Feedback feedback) {
        super();
        mFeedback = feedback;
        this.setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // The feedback XML is inserted as-is, so toXml must return well-formed XML.
        sb.append("<query xmlns=\"com:caltelix:sms:feedback\">").append(mFeedback.toXml()).append("</query>");
        return sb.toString();

    }
}
