/*
 * A list row that shows one scheduled message's send time, recipient name and body. bind fills it
 * from the cursor's current row and registers it for contact updates. unbind removes that
 * registration, and the adapter calls it when the row is scrapped. A contact change looks the name
 * up again for the stored address and posts the text change to the handler's thread.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;

public class ScheduleMessageListItem extends RelativeLayout implements Contact.UpdateListener {

	private TextView mFromView;
    private TextView mSubjectView;
    private TextView mDateView;

    /**
     * The handler belongs to the thread that built the view, so onUpdate's text change runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by bind. onUpdate uses it for any contact change, not only the one passed in.
     */
    private String mAddress;
    public ScheduleMessageListItem(Context context) {
        super(context);
    }

    public ScheduleMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFromView = (TextView) findViewById(R.id.from);
        mSubjectView = (TextView) findViewById(R.id.subject);
        mDateView = (TextView) findViewById(R.id.date);
    }

    @Override
    public void onUpdate(Contact updated) {
        final Contact c = Contact.get(mAddress, true);
        mHandler.post(new Runnable() {
            public void run() {
                mFromView.setText(c.getName());
            }
        });
    }

    public final void bind(Context context, Cursor cursor) {
        long send_date = cursor.getLong(cursor
                .getColumnIndex("send_date"));
        
        String timestamp = MessageUtils.formatTimeStampString(context,  send_date);
        mDateView.setText(timestamp);
        
        mAddress = cursor.getString(cursor
                .getColumnIndex("address"));
        Contact c = Contact.get(mAddress, true);
        mFromView.setText(c.getName());
        // The listener stays registered until unbind, so a reused row must be unbound before it
        // shows another message.
        Contact.addListener(this);
        String body = cursor.getString(cursor
                .getColumnIndex("body"));
        mSubjectView.setText(MessageUtils.getSmileText(body));
    }

    public final void unbind() {
        Contact.removeListener(this);
    }
}
