/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.PduParser (android-all) under
 * the package com.caltelix.google.android.mms.pdu: the app's PduParser(byte[]) form, handing on to
 * the framework's parser (content disposition headers parsed).
 */
package com.caltelix.google.android.mms.pdu;

public class PduParser {
    private final com.google.android.mms.pdu.PduParser mParser;

    public PduParser(byte[] pduDataStream) {
        mParser = new com.google.android.mms.pdu.PduParser(pduDataStream, true);
    }

    /** Returns null when the data is no valid PDU. */
    public GenericPdu parse() {
        return GenericPdu.wrap(mParser.parse());
    }
}
