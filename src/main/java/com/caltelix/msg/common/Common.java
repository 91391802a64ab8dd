package com.caltelix.msg.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

/**
 * The SMS provider helpers of the platform's Telephony.Sms (hidden there) that the senders use.
 */
public class Common {
    /**
     * Adds an SMS row to the given box (e.g. the outbox) and returns its uri, or null.
     */
    public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address,
            String body, String subject, Long date, boolean read, boolean deliveryReport,
            long threadId) {
        // A pass-through: the return value, the null on failure and any exception are the
        // platform's own.
        return Telephony.Sms.addMessageToUri(resolver, uri, address, body, subject, date, read,
                deliveryReport, threadId);
    }

    /**
     * Moves an SMS to a folder (Telephony.Sms.MESSAGE_TYPE_*), marking it read or unread as the
     * folder needs and storing the error code; true when one row changed.
     */
    public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
        // Also a pass-through; folder and error reach the provider as given.
        return Telephony.Sms.moveMessageToFolder(context, uri, folder, error);
    }
}
