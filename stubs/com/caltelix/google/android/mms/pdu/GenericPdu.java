/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.GenericPdu (android-all)
 * under the package com.caltelix.google.android.mms.pdu: it holds the framework's PDU that
 * PduParser or PduPersister made and hands calls on to it.
 */
package com.caltelix.google.android.mms.pdu;

public class GenericPdu {
    final com.google.android.mms.pdu.GenericPdu mPdu;

    GenericPdu(com.google.android.mms.pdu.GenericPdu pdu) {
        mPdu = pdu;
    }

    /** Wraps a framework PDU, keeping its message body reachable for multimedia PDUs. */
    static GenericPdu wrap(com.google.android.mms.pdu.GenericPdu pdu) {
        if (pdu == null) {
            return null;
        }
        if (pdu instanceof com.google.android.mms.pdu.MultimediaMessagePdu) {
            return new MultimediaMessagePdu((com.google.android.mms.pdu.MultimediaMessagePdu) pdu);
        }
        return new GenericPdu(pdu);
    }

    public int getMessageType() {
        return mPdu.getMessageType();
    }
}
