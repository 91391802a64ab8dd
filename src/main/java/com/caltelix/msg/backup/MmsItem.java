/*
 * Holds one MMS backup entry: its date, read flag, PDU file name and label id as text, plus the
 * message URI.
 */
package com.caltelix.msg.backup;

import android.net.Uri;

public class MmsItem {
    String mDate;
    String mRead;
    String mPduFile;
    String mLabelId;
    Uri mUri;

    @Override
    public String toString() {
        return "MmsItem [mDate=" + mDate + ", mRead=" + mRead
                + ", mLabelId=" + mLabelId + ", mUri=" + mUri
                + "]";
    }

}
