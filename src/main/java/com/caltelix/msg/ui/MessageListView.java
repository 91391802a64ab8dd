package com.caltelix.msg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a thread's messages (layout id history), newest at the bottom.
 */
public class MessageListView extends ListView {

    public MessageListView(Context context) {
        super(context);
    }

    /**
     * Used when the list is inflated from the layout; both constructors only pass through.
     */
    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
