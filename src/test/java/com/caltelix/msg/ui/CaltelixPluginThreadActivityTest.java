/*
 * Tests the screen opened for the assistant's thread. Each test runs initCaltelixMsgTable, then
 * finds or creates the thread for the assistant's address with the assistant's thread MIME type
 * and opens it through MessageUtils.openThread. The started intent is then built into the
 * activity. The tests check the listed messages, that a recreated screen still lists them, and
 * that text sent from its editor reaches the cloud server under the feedback namespace and leaves
 * no unsent messages in local storage.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.CaltelixContact;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.storage.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CaltelixPluginThreadActivityTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ComposeTests.setUp();
    }

    /** The assistant's thread opens its own screen, which lists the assistant's messages. */
    @Test
    public void assistantThreadListsTheAssistantsMessages() throws Exception {
        CaltelixMsg.initCaltelixMsgTable(mContext);
        // A single saved message; the listing is expected to show it after the welcome text.
        CaltelixMsg.saveMsg(mContext, "com.caltelix.msg.item/chat", 1, "hello from the assistant");
        long thread = ThreadSummary.getOrCreateThreadId(mContext, CaltelixContact.ADDRESS, 0,
                CaltelixMsg.THREAD_MIME_TYPE);

        MessageUtils.openThread(mContext, thread);
        Intent intent = ComposeTests.nextStarted();
        assertEquals(CaltelixPluginThreadActivity.class.getName(),
                intent.getComponent().getClassName());
        CaltelixPluginThreadActivity activity = Robolectric.buildActivity(
                CaltelixPluginThreadActivity.class, intent).setup().get();

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.history)).getAdapter();
        ArrayList<String> texts = new ArrayList<String>();
        // Only items that are cursors are read, so the adapter's other items are skipped; each
        // cursor sits on its row and is read through the text_body column.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                texts.add(c.getString(c.getColumnIndex("text_body")));
            }
        }
        // With only initCaltelixMsgTable run, the recreate test sees one row, so here the saved
        // message makes a second, after the welcome text.
        assertEquals(2, texts.size());
        assertEquals(mContext.getString(R.string.welcome_bean), texts.get(0));
        assertEquals("hello from the assistant", texts.get(1));
    }

    /** Recreated, as when the phone is turned, the assistant's thread opens again and lists its messages. */
    @Test
    public void assistantThreadOpensAgainWhenRecreated() throws Exception {
        CaltelixMsg.initCaltelixMsgTable(mContext);
        MessageUtils.openThread(mContext, ThreadSummary.getOrCreateThreadId(mContext,
                CaltelixContact.ADDRESS, 0, CaltelixMsg.THREAD_MIME_TYPE));
        CaltelixPluginThreadActivity activity = Robolectric.buildActivity(
                CaltelixPluginThreadActivity.class, ComposeTests.nextStarted()).setup().recreate().get();
        ListView history = (ListView) activity.findViewById(R.id.history);
        // Header and footer views are subtracted so that only message rows count; one is expected,
        // as only initCaltelixMsgTable added a message.
        assertEquals(1, history.getCount() - history.getHeaderViewsCount() - history.getFooterViewsCount());
    }

    /** Text sent from the assistant's thread reaches the cloud, and is then no longer unsent. */
    @Test
    public void textSentInTheAssistantThreadReachesTheCloud() throws Exception {
        // ScreenTests provides the cloud server and the started screen here, so its teardown sits
        // in finally and runs even when an assert throws.
        ScreenTests.setUp();
        try {
            CaltelixMsg.initCaltelixMsgTable(mContext);
            MessageUtils.openThread(mContext, ThreadSummary.getOrCreateThreadId(mContext,
                    CaltelixContact.ADDRESS, 0, CaltelixMsg.THREAD_MIME_TYPE));
            Activity activity = ScreenTests.next();
            EditText editor = (EditText) activity.findViewById(R.id.text_editor);
            editor.setText("how do I back up?");
            // Send is triggered as an editor action, as from the keyboard, and the box is cleared
            // before the call returns.
            editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertEquals("", editor.getText().toString());

            List<CloudServer.Received> sent = ScreenTests.cloud().getReceived(CloudServer.NS_FEEDBACK);
            // Polls up to 200 times at 50 ms (about 10 s) until the cloud has received something
            // and the unsent list is empty, since both happen after the send returns.
            for (int i = 0; i < 200 && (sent.isEmpty()
                    || !LocalStorage.getInstance().getMrBeanUnsendMsgs().isEmpty()); i++) {
                ScreenTests.settle();
                Thread.sleep(50);
                sent = ScreenTests.cloud().getReceived(CloudServer.NS_FEEDBACK);
            }
            // Exactly one feedback request, whose content field carries the typed text.
            assertEquals(1, sent.size());
            assertEquals("how do I back up?", sent.get(0).fields.get("content"));
            assertTrue(LocalStorage.getInstance().getMrBeanUnsendMsgs().isEmpty());
        } finally {
            ScreenTests.tearDown();
        }
    }
}
