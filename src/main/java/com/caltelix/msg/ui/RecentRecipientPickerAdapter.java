/*
 * Adapts the RecentContact provider into a list of recent recipients. It holds at most six rows
 * with a positive count, highest count first. Each row shows the display name that Contact gives
 * for the stored address. The position-based getters return the name or the raw address for the
 * row a caller picked.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.provider.RecentContact;
import com.caltelix.msg.util.SqliteWrapper;

public class RecentRecipientPickerAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private static final Uri CONTACT_BASIC_INFO_URI = RecentContact.CONTENT_URI;
    private static final String[] CONTACTS_PROJECTION = new String[] {
        "_id", "count", "address"
    };

    /**
     * The context must be an Activity, since the constructor casts it to hand the cursor over for
     * management.
     */
    public RecentRecipientPickerAdapter(Context context) {
        super(context, null, true);
        mInflater = LayoutInflater.from(context);
        Cursor cursor = SqliteWrapper.query(context, CONTACT_BASIC_INFO_URI, 
                CONTACTS_PROJECTION, "count > 0 ", null, "count DESC LIMIT 6");
        changeCursor(cursor);
        ((Activity) context).startManagingCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With a null root the attach flag has no effect, and layout params from the item layout's
        // root are not applied.
        return mInflater.inflate(R.layout.recent_recipient_item, null, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 2 is address in CONTACTS_PROJECTION, so reordering the projection changes what
        // this reads.
        String number = cursor.getString(2);
        String name = Contact.get(number, true).getName();
        TextView tvName = (TextView) view.findViewById(R.id.recent_recipient_name);
        tvName.setTextColor(Color.BLACK);
        tvName.setText(name);
    }

    public String getRecipientName(int position) {
        Cursor c = mCursor;
        // moveToPosition returns false for an out-of-range position, such as 6 when there are 4
        // rows, and null is returned. A successful call also moves the adapter's shared cursor.
        if (c != null && c.moveToPosition(position)) {
            String number = c.getString(2);
            return Contact.get(number, false).getName();
        } else {
            return null;
        }
    }

    /**
     * Uses the same lookup as getRecipientName, but returns the stored address itself, or null
     * when the row is missing.
     */
    public String getRecipientNumber(int position) {
        Cursor c = mCursor;
        if (c != null && c.moveToPosition(position)) {
            return c.getString(2);
        } else {
            return null;
        }
    }
}
