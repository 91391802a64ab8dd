/*
 * Checks message search from end to end: three inbox messages are stored, the main screen's search
 * finds the two that contain "umbrella", a tapped result opens in ViewSmsActivity, and a direct
 * search for a word no message has shows the empty text.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.provider.ProviderTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The message search, from the main screen's search through Android's search to a message. */
@RunWith(AppTestRunner.class)
public class SearchActivityTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // ScreenTests.setUp must run before the messages are added, since it readies the database
        // that addSms writes to.
        mContext = ScreenTests.setUp();
        long now = System.currentTimeMillis();
        // Two of the three messages hold "umbrella", one of them capitalised, so the count of 2
        // also shows the search ignores case.
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5551234", "Bring an umbrella", now - 3000, 1);
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5559876", "Hello there", now - 2000, 1);
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5554321", "Umbrella stand sold", now - 1000, 1);
    }

    @After
    public void tearDown() throws Exception {
        ScreenTests.tearDown();
    }

    @Test
    public void searchKeyFindsTheMessagesWithTheQueryAndOpensOne() throws Exception {
        // start() skips the first-run guide, and search() types the query into Android's search
        // dialog and returns the screen that opens.
        Activity results = ScreenTests.search(ScreenTests.start(), "umbrella");
        assertTrue(String.valueOf(results), results instanceof SearchActivity);
        String texts = ScreenTests.texts(results);
        assertTrue(texts, texts.contains("2 messages with \"umbrella\""));
        assertTrue(texts, texts.contains("Bring an umbrella") && texts.contains("Umbrella stand sold"));
        assertFalse(texts, texts.contains("Hello there"));

        ListView list = ((SearchActivity) results).getListView();
        // Row 1 is expected to open "Umbrella stand sold", which pins the order of the rows as
        // well.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // next() lets the click's work finish and shows the screen it started.
        Activity opened = ScreenTests.next();
        assertEquals(ViewSmsActivity.class, opened.getClass());
        texts = ScreenTests.texts(opened);
        assertTrue(texts, texts.contains("Umbrella stand sold"));

        // Sends the same ACTION_SEARCH intent with a QUERY extra that the search dialog would,
        // skipping the main screen.
        Activity none = ScreenTests.show(new Intent(Intent.ACTION_SEARCH).setClass(mContext, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "zebra"));
        texts = ScreenTests.texts(none);
        assertTrue(texts, texts.contains("No messages match the search."));
    }
}
