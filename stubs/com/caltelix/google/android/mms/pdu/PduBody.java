/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.PduBody (android-all) under
 * the package com.caltelix.google.android.mms.pdu: hands on to the framework's body and returns its
 * parts as this package's PduPart.
 */
package com.caltelix.google.android.mms.pdu;

public class PduBody {
    private final com.google.android.mms.pdu.PduBody mBody;

    PduBody(com.google.android.mms.pdu.PduBody body) {
        mBody = body;
    }

    public int getPartsNum() {
        return mBody.getPartsNum();
    }

    /**
     * Each call makes a new wrapper; the framework returns one part object.
     */
    public PduPart getPart(int index) {
        return PduPart.wrap(mBody.getPart(index));
    }

    public PduPart getPartByContentId(String cid) {
        return PduPart.wrap(mBody.getPartByContentId(cid));
    }

    public PduPart getPartByContentLocation(String contentLocation) {
        return PduPart.wrap(mBody.getPartByContentLocation(contentLocation));
    }

    public PduPart getPartByName(String name) {
        return PduPart.wrap(mBody.getPartByName(name));
    }

    public PduPart getPartByFileName(String filename) {
        return PduPart.wrap(mBody.getPartByFileName(filename));
    }
}
