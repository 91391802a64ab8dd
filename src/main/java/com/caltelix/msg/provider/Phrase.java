package com.caltelix.msg.provider;

import android.net.Uri;

/**
 * Quick phrases, table phrase, served by MsgTableProvider (also /#).
 */
public final class Phrase {
    /**
     * MsgTableProvider finds the phrase table by this authority, which serves only the root and
     * /#.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_phrase");

    private Phrase() {
    }
}
