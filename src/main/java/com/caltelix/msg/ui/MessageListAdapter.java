package com.caltelix.msg.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.caltelix.msg.R;

/**
 * The messages of a thread for the composer (rows of the phone's SMS: _id, body, date, type).
 * The text sizes are shared by every message list of the app (static), as in MrBeanListAdapter.
 */
public class MessageListAdapter extends CursorAdapter {
    /**
     * The cursor must be queried with this projection, because the COLUMN_ indexes below are
     * positions in it.
     */
    public static final String[] PROJECTION = new String[] {
            Sms._ID, Sms.BODY, Sms.DATE, Sms.TYPE
    };

    private static final int COLUMN_BODY = 1;
    private static final int COLUMN_DATE = 2;
    private static final int COLUMN_TYPE = 3;

    /**
     * MessageListItem applies these as pixel sizes (COMPLEX_UNIT_PX), so 20 means 20 px on every
     * screen density.
     */
    private static float sDateTextSize = 14;
    private static float sReceivedBodyTextSize = 20;
    private static float sSentBodyTextSize = 20;

    private final LayoutInflater mInflater;

    public MessageListAdapter(Context context, Cursor c) {
        // false turns off auto-requery, so the owner has to swap in a new cursor itself.
        super(context, c, false);
        mInflater = LayoutInflater.from(context);
    }

    public static float getDateTextSize() {
        return sDateTextSize;
    }

    public static float getLeftBodyTextSize() {
        return sReceivedBodyTextSize;
    }

    public static float getRightBodyTextSize() {
        return sSentBodyTextSize;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.message_list_item, parent, false);
    }

    /** Everything not received (sent, outbox, failed, queued) is the phone's own message. */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only inbox rows count as received; sent, outbox, failed, queued and draft rows all go on
        // the right.
        int type = cursor.getInt(COLUMN_TYPE);
        ((MessageListItem) view).bind(MessageUtils.getSmileText(cursor.getString(COLUMN_BODY)),
                MessageUtils.formatTimeStampString(context, cursor.getLong(COLUMN_DATE)),
                type != Sms.MESSAGE_TYPE_INBOX);
    }
}
