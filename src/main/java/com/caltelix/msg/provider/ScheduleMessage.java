package com.caltelix.msg.provider;

import android.net.Uri;

/**
 * Scheduled messages, table time_message, served by MsgTableProvider (also /#).
 */
public final class ScheduleMessage {
    /**
     * MsgTableProvider finds the time_message table by this authority, which serves only the root
     * and /#.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_schedule");

    private ScheduleMessage() {
    }
}
