/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.MultimediaMessagePdu
 * (android-all) under the package com.caltelix.google.android.mms.pdu: a loaded or parsed message
 * with a body (send-req, retrieve-conf), handing on to the framework's PDU.
 */
package com.caltelix.google.android.mms.pdu;

public class MultimediaMessagePdu extends GenericPdu {
    MultimediaMessagePdu(com.google.android.mms.pdu.MultimediaMessagePdu pdu) {
        super(pdu);
    }

    public PduBody getBody() {
        com.google.android.mms.pdu.PduBody body =
                ((com.google.android.mms.pdu.MultimediaMessagePdu) mPdu).getBody();
        return body == null ? null : new PduBody(body);
    }
}
