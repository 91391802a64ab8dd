/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.PduComposer (android-all)
 * under the package com.caltelix.google.android.mms.pdu: hands on to the framework's composer.
 */
package com.caltelix.google.android.mms.pdu;

import android.content.Context;

public class PduComposer {
    private final com.google.android.mms.pdu.PduComposer mComposer;

    public PduComposer(Context context, GenericPdu pdu) {
        mComposer = new com.google.android.mms.pdu.PduComposer(context, pdu.mPdu);
    }

    /** Returns the encoded PDU, or null when the PDU cannot be encoded. */
    public byte[] make() {
        return mComposer.make();
    }
}
