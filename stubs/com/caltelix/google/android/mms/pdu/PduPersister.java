/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.PduPersister (android-all)
 * under the package com.caltelix.google.android.mms.pdu: the app's load(Uri) and
 * persist(GenericPdu, Uri) forms, handing on to the framework's persister (which reads and writes
 * the Telephony provider's content://mms tables) and turning its MmsException into this package's.
 */
package com.caltelix.google.android.mms.pdu;

import android.content.Context;
import android.net.Uri;

import com.caltelix.google.android.mms.MmsException;

public class PduPersister {
    private final com.google.android.mms.pdu.PduPersister mPersister;

    private PduPersister(com.google.android.mms.pdu.PduPersister persister) {
        mPersister = persister;
    }

    /** The framework keeps one persister, renewed when the context changes. */
    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(com.google.android.mms.pdu.PduPersister.getPduPersister(context));
    }

    public static byte[] getBytes(String data) {
        return com.google.android.mms.pdu.PduPersister.getBytes(data);
    }

    public GenericPdu load(Uri uri) throws MmsException {
        try {
            return GenericPdu.wrap(mPersister.load(uri));
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e.getMessage(), e);
        }
    }

    /** Stores the PDU in the given box, creating its thread; returns the new message's uri. */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        try {
            // Group MMS is always off here, and no pre-opened part files are passed.
            return mPersister.persist(pdu.mPdu, uri, true, false, null);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e.getMessage(), e);
        }
    }
}
