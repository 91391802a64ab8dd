/*
 * Copies one row of a label-message cursor into public fields for a list item. The constructor
 * reads ids, flags and type codes, builds a display subject, and resolves the address column into
 * contacts. Calling updateRecipients() with no argument later repeats that contact lookup on the
 * stored numbers. It does nothing when the row had no address, because mRecipList then stays null.
 * The accessors and isMms() return values fixed during construction.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.google.android.mms.pdu.EncodedStringValue;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.msg.R;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.provider.MessageSummary;

import java.util.ArrayList;

public class LabelMessageListItemData {
    public long mSummaryId;
    public long mMessageId;
    public long mThreadSummaryId;
    public long mLabelId;
    public String mSubject;
    public boolean mIsRead;
    public String mRecipientString;
    public ContactList mRecipients;
    public ArrayList<String> mRecipList;
    public String mDate;
    public String mMimeType;
    public boolean mIsLocked;
    public int mAttachmentType;
    public int mIconResId;
    public int mMessageType;
    public int mMmsType;
    public int mMessageBox;
    public boolean mIsDraft;
    public boolean mHasError;
    public boolean mHasAttachment;
    public Uri mMessageUri;
    
    /**
     * Reads only the cursor's current row. buildSubject and updateRecipients(Cursor) read further
     * columns of that same row, so the cursor must stay in place until the constructor returns.
     */
    public LabelMessageListItemData(Context context, Cursor cursor) {
        mSummaryId = cursor.getLong(cursor.getColumnIndex("_id"));
        mMessageId = cursor.getLong(cursor.getColumnIndex("mid"));
        mThreadSummaryId = cursor.getLong(cursor.getColumnIndex("thread_id"));
        mLabelId = cursor.getLong(cursor.getColumnIndex("label_id"));
        mAttachmentType = cursor.getInt(cursor.getColumnIndex("att_type"));
        mIconResId = 0;
        mSubject = buildSubject(context, cursor);
        mDate = MessageUtils.formatTimeStampString(context, cursor.getLong(cursor.getColumnIndex("date")));
        mIsRead = cursor.getInt(cursor.getColumnIndex("read")) == 1;
        mMimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        cursor.getString(cursor.getColumnIndex("label_id"));
        mIsLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 1;
        mMessageType = cursor.getInt(cursor.getColumnIndex("type"));
        mMmsType = cursor.getInt(cursor.getColumnIndex("mms_type"));
        mMessageBox = cursor.getInt(cursor.getColumnIndex("msg_box"));

        // type 2: MMS, drafts are those in label 4; type 5: SMS draft
        if (mMessageType == 2) {
        	// Only types 2 and 5 set this flag, so every other type, such as SMS type 1, keeps the
        	// default false.
        	mIsDraft = cursor.getInt(cursor.getColumnIndex("label_id")) == 4;
        } else if (mMessageType == 5) {
        	mIsDraft = true;
        }

        // type 1: SMS, box 5: failed
        if (1 == mMessageType) {
            // For any type other than 1, mHasError keeps its default false, so an MMS in box 5 is
            // not flagged.
            mHasError = (mMessageBox == 5);
        }
        mHasAttachment = false;
        // The URI is built from the type code together with the message id, so the same mid maps
        // to different URIs for different types.
        mMessageUri = MessageSummary.getMessageUri(mMessageType, mMessageId);
        updateRecipients(cursor);
    }

    /**
     * Takes type 2 rows from the subject column, decoded with the charset in sub_cs, and falls
     * back to the no_subject string when the result is empty. Other types use text_body, turning
     * null into "", so they never get the no_subject fallback.
     */
    private String buildSubject(Context context, Cursor cursor) {
        String subject = "";
        int msgType = cursor.getInt(cursor.getColumnIndex("type"));
        if (msgType == 2) {
            int mmsCharset = cursor.getInt(cursor.getColumnIndex("sub_cs"));
            subject = cursor.getString(cursor
                    .getColumnIndex("subject"));
            // A charset of 0 or less leaves the stored string as it is, without decoding.
            if (mmsCharset > 0) {
                EncodedStringValue v = new EncodedStringValue(mmsCharset,
                        PduPersister.getBytes(subject));
                subject = v.getString();
            }
            if (TextUtils.isEmpty(subject)) {
                subject = context.getString(R.string.no_subject);
            }
        } else { // non-MMS types use the text body
            subject = cursor.getString(cursor
                    .getColumnIndex("text_body"));
            if (subject == null){
                subject = "";
            }
        }
        return subject;
    }

    /**
     * Splits the address on commas if any are present, and otherwise on semicolons. For example,
     * "a,b;c" gives ["a", "b;c"] and "a;b" gives ["a", "b"]. String.split drops trailing empty
     * parts, so "a,," gives ["a"].
     */
    private void updateRecipients(Cursor cursor) {
        String recipientAddress = cursor.getString(cursor
                .getColumnIndex("address"));
        if (TextUtils.isEmpty(recipientAddress)) {
            mRecipients = new ContactList();
            // mRecipList stays null here, and the public updateRecipients() relies on that to skip
            // rows that have no address.
            mRecipientString = "";
        } else {
            String[] numbers;
            if (recipientAddress.indexOf(",") != -1) {
                numbers = recipientAddress.split(",");
            } else {
                numbers = recipientAddress.split(";");
            }

            mRecipList = new ArrayList<String>(numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                mRecipList.add(numbers[i]);
            }

            // The names come from the cache-only lookup. The public updateRecipients() repeats
            // this lookup on the same numbers, so the formatted names can change later.
            mRecipients = ContactList.getByNumbersFromCacheOnly(mRecipList);
            mRecipientString = mRecipients.formatNames(", ");
        }
    }

    /**
     * Rebuilds mRecipients and mRecipientString from the numbers stored at construction, without
     * needing the cursor.
     */
    public void updateRecipients() {
        if (mRecipList != null) {
            mRecipients = ContactList.getByNumbersFromCacheOnly(mRecipList);
            mRecipientString = mRecipients.formatNames(", ");
            Log.d("LabelMessageListItemData", "recipients changed, update all recipients");
        }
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

    public boolean isDraft() {
        return mIsDraft;
    }

    @Override
    public String toString() {
        return "[ConversationHeader from:" + getFrom()
                + " subject:" + getSubject() + "]";
    }

    /**
     * Uses the same type code, 2, that the constructor and buildSubject treat as MMS.
     */
    public boolean isMms() {
        return mMessageType == 2;
    }
}
