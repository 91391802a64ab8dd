package com.caltelix.msg.provider;

import android.net.Uri;

/**
 * Recently used recipients with their use count, table recent_contact, served by
 * MsgTableProvider (also /#).
 */
public final class RecentContact {
    /**
     * MsgTableProvider finds the recent_contact table by this authority, which serves only the
     * root and /#.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_recent_contact");

    private RecentContact() {
    }
}
