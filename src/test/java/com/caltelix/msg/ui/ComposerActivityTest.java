/*
 * Tests sending SMS from the compose screen. Each test starts the screen through a MessageUtils
 * call, picks up the started intent with open, and then checks what SmsManager was last given,
 * what the phone's SMS table and the app's drafts hold, and what the screen shows. Sends are read
 * back from Robolectric's SmsManager shadow as multipart text parameters, so the destination and
 * the first part are checked even for short texts.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.provider.SmsDraft;
import com.caltelix.msg.provider.ThreadSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ComposerActivityTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ComposeTests.setUp();
    }

    /**
     * Takes the screen that the last MessageUtils call started, checks that it is ComposerActivity
     * and builds it through setup; if nextStarted returns null, the getComponent call throws.
     */
    private ActivityController<ComposerActivity> open() throws Exception {
        Intent intent = ComposeTests.nextStarted();
        assertEquals(ComposerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ComposerActivity.class, intent).setup();
    }

    private static void type(ComposerActivity composer, int id, String text) {
        ((EditText) composer.findViewById(id)).setText(text);
    }

    /**
     * Parameters of the latest multipart send, so after two sends only the second can be read
     * here.
     */
    private static ShadowSmsManager.TextMultipartParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** A thread opened from the list shows its message; the reply is sent and joins it. */
    @Test
    public void replyInAThreadReachesSmsManagerAndShowsInTheThread() throws Exception {
        // One received SMS; the phone's thread id for its number is mapped to the app's thread id,
        // which openThread takes.
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "are you there?", 1000, 0);
        long thread = ThreadSummary.getOrCreateThreadId(mContext,
                Telephony.Threads.getOrCreateThreadId(mContext, "5550001"));

        MessageUtils.openThread(mContext, thread);
        ComposerActivity composer = open().get();
        ListView history = (ListView) composer.findViewById(R.id.history);
        // Before the reply, the history lists only the received message.
        assertEquals(1, history.getAdapter().getCount());

        type(composer, R.id.text_editor, "yes, here");
        composer.findViewById(R.id.send_button).performClick();

        assertEquals("5550001", lastSent().getDestinationAddress());
        assertEquals("yes, here", lastSent().getParts().get(0));
        // The reply joins the history at once as item 1, whose column 1 holds its text.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("yes, here", ((Cursor) history.getAdapter().getItem(1)).getString(1));
        assertEquals("", ((EditText) composer.findViewById(R.id.text_editor)).getText().toString());
    }

    /** A new message sent, then its recipient changed: the next text is filed apart from the first. */
    @Test
    public void changedRecipientIsFiledInItsOwnThread() throws Exception {
        // A number and no text opens a new message to that number.
        MessageUtils.editSms(mContext, "5550004", null);
        ComposerActivity composer = open().get();
        type(composer, R.id.text_editor, "first");
        composer.findViewById(R.id.send_button).performClick();
        // The recipient is changed on the same screen after the first send.
        type(composer, R.id.recipients_editor, "5550005");
        type(composer, R.id.text_editor, "second");
        composer.findViewById(R.id.send_button).performClick();

        assertEquals("5550005", lastSent().getDestinationAddress());
        // Each SMS row dumps its thread_id field first, so the first space-separated field of each
        // line holds the thread id, and the two must differ.
        String rows = ProviderTests.dump(Telephony.Sms.CONTENT_URI,
                new String[] { "thread_id", "address" }, null);
        String[] lines = rows.split("\n");
        assertEquals(rows, 2, lines.length);
        assertFalse(rows, lines[0].split(" ")[0].equals(lines[1].split(" ")[0]));
    }

    /** Without a recipient, or with blank text, nothing is sent and the user is told why. */
    @Test
    public void noRecipientOrBlankTextIsRefused() throws Exception {
        // An empty recipient with text: the button is disabled, yet performClick still runs its
        // listener, which shows the no-recipient toast.
        MessageUtils.editSms(mContext, "", "hello");
        ComposerActivity composer = open().get();
        assertFalse(composer.findViewById(R.id.send_button).isEnabled());
        composer.findViewById(R.id.send_button).performClick();
        assertEquals(mContext.getString(R.string.no_recipient_to_send),
                ShadowToast.getTextOfLatestToast());

        type(composer, R.id.recipients_editor, "5550002");
        // Whitespace-only text counts as blank and gets its own toast.
        type(composer, R.id.text_editor, "   ");
        assertFalse(composer.findViewById(R.id.send_button).isEnabled());
        composer.findViewById(R.id.send_button).performClick();
        assertEquals(mContext.getString(R.string.no_text_to_send),
                ShadowToast.getTextOfLatestToast());
        // Neither attempt wrote an SMS row.
        assertEquals("", ProviderTests.dump(Telephony.Sms.CONTENT_URI, new String[] { "_id" }, null));
    }

    /** Text left unsent is kept as a draft; the draft reopens, and sending it removes it. */
    @Test
    public void unsentTextIsKeptAsDraftUntilSent() throws Exception {
        MessageUtils.editSms(mContext, "5550003", null);
        ActivityController<ComposerActivity> controller = open();
        type(controller.get(), R.id.text_editor, "see you later");
        // Leaving the screen through pause, stop and destroy with text still in the box is what
        // stores the draft.
        controller.pause().stop().destroy();

        Cursor c = mContext.getContentResolver().query(SmsDraft.CONTENT_URI,
                new String[] { "_id", "address", "body" }, null, null, null);
        Uri draft;
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("5550003", c.getString(1));
            assertEquals("see you later", c.getString(2));
            // The draft's URI is built from its row id so editDraft can reopen it.
            draft = ContentUris.withAppendedId(SmsDraft.CONTENT_URI, c.getLong(0));
        } finally {
            c.close();
        }

        MessageUtils.editDraft(mContext, draft);
        ComposerActivity composer = open().get();
        assertEquals("see you later",
                ((EditText) composer.findViewById(R.id.text_editor)).getText().toString());
        composer.findViewById(R.id.send_button).performClick();
        assertEquals("5550003", lastSent().getDestinationAddress());
        // Sending from the reopened draft deletes the draft row.
        assertEquals("", ProviderTests.dump(SmsDraft.CONTENT_URI, new String[] { "_id" }, null));
    }
}
