/*
 * Reads an MMS message's address rows, filtered by PDU address type. getAddresses builds the addr
 * Uri from the last segment of the message Uri, queries the rows of one type ordered by _id, and
 * drops empty addresses. getFrom takes the first of these, and getTo joins them all.
 */
package com.caltelix.msg.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.caltelix.google.android.mms.pdu.PduHeaders;

import java.util.ArrayList;

/**
 * The sender and recipients of an MMS, from its address rows (content://mms/ID/addr).
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    public static String getFrom(Context context, Uri mmsUri) {
        ArrayList<String> from = getAddresses(context, mmsUri, PduHeaders.FROM);
        // With no sender row the result is "" rather than null.
        return from.isEmpty() ? "" : from.get(0);
    }

    /** The recipients, separated by ';'. */
    public static String getTo(Context context, Uri mmsUri) {
        // No recipients gives "".
        return TextUtils.join(";", getAddresses(context, mmsUri, PduHeaders.TO));
    }

    private static ArrayList<String> getAddresses(Context context, Uri mmsUri, int type) {
        ArrayList<String> addresses = new ArrayList<String>();
        Uri uri = Uri.parse("content://mms/" + mmsUri.getLastPathSegment() + "/addr");
        Cursor c = SqliteWrapper.query(context, uri, new String[] { "address" }, "type = ?",
                new String[] { String.valueOf(type) }, "_id");
        // A null cursor yields an empty list.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (!TextUtils.isEmpty(c.getString(0))) {
                        addresses.add(c.getString(0));
                    }
                }
            } finally {
                c.close();
            }
        }
        return addresses;
    }
}
