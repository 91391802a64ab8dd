/*
 * Copies a Conversation's summary fields into plain fields once, at construction, so a row shows
 * the values of that moment. Only the recipients can be read again later, through
 * updateRecipients. The date is turned into display text here, not when the row is drawn.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.text.TextUtils;

import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.data.Conversation;

/**
 * What one row of the conversation list shows: recipients, last message, date and state of a
 * thread summary.
 */
public class ConversationListItemData {
    public Conversation mConversation;
    public long mThreadSummaryId;
    public String mSubject;
    public String mDate;
    public ContactList mRecipients;
    public String mRecipientString;
    public int mMessageCount;
    public boolean mIsRead;
    public boolean mHasError;
    public boolean mHasAttachment;

    public ConversationListItemData(Context context, Conversation conv) {
        mConversation = conv;
        mThreadSummaryId = conv.getThreadSummaryId();
        // A null snippet becomes an empty subject, so the row has no null text.
        mSubject = conv.getSnippet() == null ? "" : conv.getSnippet();
        mDate = MessageUtils.formatTimeStampString(context, conv.getDate());
        mMessageCount = conv.getMessageCount();
        // Read means the conversation has no unread messages left.
        mIsRead = !conv.hasUnreadMessages();
        mHasError = conv.hasError();
        mHasAttachment = conv.hasAttachment();
        updateRecipients();
    }

    /** Names are read again, e.g. once the contacts have loaded. */
    public void updateRecipients() {
        mRecipients = mConversation.getRecipients();
        // Null recipients and names that format to nothing both end as an empty string, so getFrom
        // never returns null.
        mRecipientString = mRecipients == null ? "" : mRecipients.formatNames(", ");
        if (TextUtils.isEmpty(mRecipientString)) {
            mRecipientString = "";
        }
    }

    public long getThreadSummaryId() {
        return mThreadSummaryId;
    }

    public String getFrom() {
        return mRecipientString;
    }

    public ContactList getContacts() {
        return mRecipients;
    }

    public String getSubject() {
        return mSubject;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public boolean hasError() {
        return mHasError;
    }

    public boolean hasAttachment() {
        return mHasAttachment;
    }

    @Override
    public String toString() {
        return "[ConversationHeader from:" + getFrom() + " subject:" + getSubject() + "]";
    }
}
