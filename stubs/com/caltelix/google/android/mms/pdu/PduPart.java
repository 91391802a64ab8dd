/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.PduPart (android-all) under
 * the package com.caltelix.google.android.mms.pdu: hands on to the framework's part.
 */
package com.caltelix.google.android.mms.pdu;

import android.net.Uri;

/**
 * Getters return the framework part's values; unlike the framework's PduPart, this stub has no
 * setters.
 */
public class PduPart {
    private final com.google.android.mms.pdu.PduPart mPart;

    PduPart(com.google.android.mms.pdu.PduPart part) {
        mPart = part;
    }

    static PduPart wrap(com.google.android.mms.pdu.PduPart part) {
        return part == null ? null : new PduPart(part);
    }

    public byte[] getContentType() {
        return mPart.getContentType();
    }

    public Uri getDataUri() {
        return mPart.getDataUri();
    }

    public byte[] getData() {
        return mPart.getData();
    }

    public int getCharset() {
        return mPart.getCharset();
    }

    public byte[] getContentLocation() {
        return mPart.getContentLocation();
    }

    public byte[] getName() {
        return mPart.getName();
    }
}
