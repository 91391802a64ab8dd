/*
 * Runs one compose screen whose state initFromIntent rebuilds on create and on each new intent,
 * after the previous draft is saved. Recipients and text come from the extras, then a draft row,
 * then a forwarded MMS's text parts, and finally the recipients of a known summary thread. Both
 * editors share one watcher that enables Send. sendMessage creates a thread when needed, sends
 * through SmsMessageSender and removes the draft. onResume registers the on-screen thread, and
 * onPause clears it and saves the draft.
 */
package com.caltelix.msg.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.google.android.mms.pdu.PduBody;
import com.caltelix.google.android.mms.pdu.PduPart;
import com.caltelix.msg.R;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.provider.SmsDraft;
import com.caltelix.msg.transaction.SmsMessageSender;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;

/**
 * The thread and compose screen: the messages of a conversation (the phone's SMS of its
 * thread) above a compose box of recipients and text. Opened on a thread (extra thread_id, the
 * app's thread_summary id), with recipients and text (address, sms_body), as a forward
 * (forwarded_message, with msg_uri for an MMS), or on a draft (data Uri of SmsDraft).
 * Unsent text is kept as a draft when the screen is left.
 */
public class ComposerActivity extends BaseThemeActivity {
    private static final String TAG = "ComposerActivity";

    /**
     * Above 0 when opened on a known conversation; this hides the recipients editor and fixes the
     * recipients.
     */
    private long mThreadSummaryId;
    /** The phone's thread of the recipients; 0 until a message is sent to new recipients. */
    private long mThreadId;
    /**
     * Null until a draft is opened or first saved; it decides between updating and inserting in
     * saveDraft.
     */
    private Uri mDraftUri;
    /**
     * When set, a successful send closes the screen instead of refreshing the list.
     */
    private boolean mExitOnSent;

    private TextView mTitleView;
    private EditText mRecipientsEditor;
    private EditText mTextEditor;
    private Button mSendButton;
    private MessageListView mMsgListView;
    private MessageListAdapter mMsgListAdapter;
    private AttachmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.composer_activity);

        mTitleView = (TextView) findViewById(R.id.title);
        mRecipientsEditor = (EditText) findViewById(R.id.recipients_editor);
        mTextEditor = (EditText) findViewById(R.id.text_editor);
        mSendButton = (Button) findViewById(R.id.send_button);
        mMsgListView = (MessageListView) findViewById(R.id.history);
        // The adapter starts without a cursor; refreshList supplies one once the thread is known.
        mMsgListAdapter = new MessageListAdapter(this, null);
        mMsgListView.setAdapter(mMsgListAdapter);
        mTabHost = (AttachmentTabHost) findViewById(R.id.tabhost);
        mTabHost.initListeners(mTextEditor, null);
        // The panel toggle shows the keyboard icon while the panel is open.
        findViewById(R.id.showtab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = mTabHost.getVisibility() != View.VISIBLE;
                mTabHost.setVisibility(show ? View.VISIBLE : View.GONE);
                v.setBackgroundResource(show ? R.drawable.btn_show_keyboard_df : R.drawable.btn_attach_df);
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateSendButtonState();
            }
        };
        // The same watcher serves both editors, so a change to either re-evaluates Send.
        mRecipientsEditor.addTextChangedListener(watcher);
        mTextEditor.addTextChangedListener(watcher);

        initFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so later getIntent calls see the new intent.
        setIntent(intent);
        // Must come before initFromIntent, which clears mDraftUri and the editors; otherwise the
        // old text would be lost or written into the new draft.
        saveDraft();
        initFromIntent(intent);
    }

    private void initFromIntent(Intent intent) {
        mThreadSummaryId = intent.getLongExtra(MessageUtils.EXTRA_THREAD_ID, 0);
        mExitOnSent = intent.getBooleanExtra(MessageUtils.EXTRA_EXIT_ON_SENT, false);
        mThreadId = 0;
        mDraftUri = null;
        String address = intent.getStringExtra(MessageUtils.EXTRA_ADDRESS);
        String body = intent.getStringExtra(MessageUtils.EXTRA_SMS_BODY);
        boolean forward = intent.getBooleanExtra(MessageUtils.EXTRA_FORWARD, false);

        Uri data = intent.getData();
        // Only data with SmsDraft's authority is taken as a draft, and the row's address and body
        // override the extras.
        if (data != null && SmsDraft.CONTENT_URI.getAuthority().equals(data.getAuthority())) {
            mDraftUri = data;
            Cursor c = SqliteWrapper.query(this, data, new String[] { "address", "body" }, null,
                    null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        address = c.getString(0);
                        body = c.getString(1);
                    }
                } finally {
                    c.close();
                }
            }
        }

        Uri mmsUri = intent.getParcelableExtra(MessageUtils.EXTRA_MSG_URI);
        // For a forwarded MMS, its text parts replace any body given in the extras.
        if (forward && mmsUri != null) {
            body = getMmsText(mmsUri);
        }

        // A known conversation wins: its recipients replace any given address, and it is marked
        // read.
        if (mThreadSummaryId > 0) {
            Conversation conv = Conversation.get(this, mThreadSummaryId);
            if (conv != null) {
                mThreadId = conv.getThreadId();
                address = TextUtils.join(";", conv.getRecipients().getNumbers());
                conv.markAsRead();
            }
        } else if (!forward && !TextUtils.isEmpty(address)) {
            mThreadId = findThreadId(getRecipients(address));
        }

        mRecipientsEditor.setText(address);
        mRecipientsEditor.setVisibility(mThreadSummaryId > 0 ? View.GONE : View.VISIBLE);
        mTitleView.setText(TextUtils.isEmpty(address) ? getString(R.string.new_message)
                : address);
        mTextEditor.setText(body);
        String subject = intent.getStringExtra(MessageUtils.EXTRA_SUBJECT);
        // A subject, when given, replaces the address or "new message" title.
        if (!TextUtils.isEmpty(subject)) {
            mTitleView.setText(subject);
        }
        updateSendButtonState();
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New messages of this thread raise no popup while it is on screen.
        PreferenceHelper.setComposeThreadId(this, mThreadId);
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceHelper.removeComposeThreadId(this);
        // Runs on every pause, so leaving the screen by any path keeps unsent text.
        saveDraft();
    }

    @Override
    protected void onDestroy() {
        // Passing null lets the adapter release its current cursor before the activity goes away.
        mMsgListAdapter.changeCursor(null);
        super.onDestroy();
    }

    /** The text parts of an MMS, one per line. */
    private String getMmsText(Uri mmsUri) {
        StringBuilder text = new StringBuilder();
        try {
            PduBody body = MessageUtils.getPduBody(this, mmsUri);
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                // Only parts of type text/plain with data are kept, matched case-insensitively;
                // text parts "Hi" and "there" become "Hi\nthere".
                if (part.getContentType() != null && part.getData() != null
                        && "text/plain".equalsIgnoreCase(new String(part.getContentType()))) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(new String(part.getData()));
                }
            }
        } catch (MmsException e) {
            // On failure, the text gathered before the error is still returned.
            Log.e(TAG, "can't read " + mmsUri + ": " + e);
        }
        return text.toString();
    }

    /** The recipients typed, separated by ';' or ','; empty entries left out. */
    private static String[] getRecipients(String text) {
        ArrayList<String> recipients = new ArrayList<String>();
        if (text != null) {
            // Splits on ';' or ',' and trims; "a; ,b" yields "a" and "b".
            for (String address : text.split("[;,]")) {
                if (address.trim().length() > 0) {
                    recipients.add(address.trim());
                }
            }
        }
        return recipients.toArray(new String[recipients.size()]);
    }

    /** The phone's thread that already holds SMS of these recipients (one), else 0. */
    private long findThreadId(String[] recipients) {
        // Zero or several recipients give 0. For one recipient, the thread of the newest SMS at
        // that exact address is used.
        if (recipients.length != 1) {
            return 0;
        }
        long threadId = 0;
        Cursor c = SqliteWrapper.query(this, Sms.CONTENT_URI, new String[] { Sms.THREAD_ID },
                "address=?", new String[] { recipients[0] }, "date DESC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    threadId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return threadId;
    }

    private boolean hasContentToSend() {
        // The same test sendMessage applies, so Send is enabled only when a send would proceed.
        return getRecipients(mRecipientsEditor.getText().toString()).length > 0
                && !MessageUtils.isEmptyText(mTextEditor.getText().toString());
    }

    private void updateSendButtonState() {
        mSendButton.setEnabled(hasContentToSend());
    }

    private void refreshList() {
        Cursor cursor = null;
        // Without a thread, a null cursor leaves the list empty.
        if (mThreadId > 0) {
            cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, MessageListAdapter.PROJECTION,
                    Sms.THREAD_ID + "=?", new String[] { String.valueOf(mThreadId) },
                    Sms.DATE + " ASC");
        }
        mMsgListAdapter.changeCursor(cursor);
        if (cursor != null && cursor.getCount() > 0) {
            // Rows are in ascending date order, so selecting the last one shows the newest
            // message.
            mMsgListView.setSelection(cursor.getCount() - 1);
        }
    }

    /**
     * Sends the text to every recipient; no recipient or a blank text sends nothing. The
     * signature, when set, is added to the text.
     */
    void sendMessage() {
        String[] dests = getRecipients(mRecipientsEditor.getText().toString());
        String text = mTextEditor.getText().toString();
        if (dests.length == 0) {
            Toast.makeText(this, R.string.no_recipient_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        if (MessageUtils.isEmptyText(text)) {
            Toast.makeText(this, R.string.no_text_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        // The signature is added after the blank check, so a signature alone never makes a text
        // sendable.
        text += MessageUtils.getSignature(this, false);
        // A thread is resolved when none is known or the screen was not opened on a conversation;
        // it is then registered so its new messages raise no popup here.
        if (mThreadId <= 0 || mThreadSummaryId <= 0) {
            mThreadId = MessageUtils.getOrCreateThreadId(this, dests);
            PreferenceHelper.setComposeThreadId(this, mThreadId);
        }
        try {
            // The thread id also serves as the send token.
            new SmsMessageSender(this, dests, text, mThreadId).sendMessage(mThreadId);
        } catch (MmsException e) {
            Log.e(TAG, "send failed: " + e);
            Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing the text disables Send through the watcher and leaves nothing for onPause to
        // save.
        mTextEditor.setText("");
        deleteDraft();
        if (mExitOnSent) {
            finish();
        } else {
            refreshList();
        }
    }

    /** Unsent text with its recipients is kept as a draft (the opened draft is updated). */
    private void saveDraft() {
        String text = mTextEditor.getText().toString();
        // Blank text removes any existing draft rather than saving the recipients alone.
        if (MessageUtils.isEmptyText(text)) {
            deleteDraft();
            return;
        }
        ContentValues values = new ContentValues();
        // The recipients are stored as cleaned entries joined with ';', the form getRecipients
        // splits again on reload.
        values.put("address", TextUtils.join(";",
                getRecipients(mRecipientsEditor.getText().toString())));
        values.put("body", text);
        values.put("date", System.currentTimeMillis());
        values.put("mime_type", SmsDraft.MIME_TYPE);
        if (mDraftUri != null) {
            SqliteWrapper.update(this, mDraftUri, values, null, null);
        } else {
            mDraftUri = SqliteWrapper.insert(this, SmsDraft.CONTENT_URI, values);
        }
    }

    private void deleteDraft() {
        if (mDraftUri != null) {
            SqliteWrapper.delete(this, mDraftUri, null, null);
            mDraftUri = null;
        }
    }
}
