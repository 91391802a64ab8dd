package com.caltelix.msg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * One message of a thread (layout message_list_item): its text and time, on the right for a
 * message sent from the phone, on the left for a received one.
 */
public class MessageListItem extends LinearLayout {
    private TextView mBodyView;
    private TextView mDateView;

    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child views exist only once the layout is inflated, so bind works only after this point.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBodyView = (TextView) findViewById(R.id.text_view);
        mDateView = (TextView) findViewById(R.id.timestamp);
    }

    /**
     * Text sizes are read on every bind, so a changed setting shows on rows bound after the
     * change.
     */
    public void bind(CharSequence body, String date, boolean outgoing) {
        mBodyView.setText(body);
        mDateView.setText(date);
        setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
        mBodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                outgoing ? MessageListAdapter.getRightBodyTextSize()
                        : MessageListAdapter.getLeftBodyTextSize());
        mDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                MessageListAdapter.getDateTextSize());
    }

    public CharSequence getBody() {
        return mBodyView.getText();
    }
}
