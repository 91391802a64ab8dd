package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class ManageSimMessagesTest {
	/**
	 * The SIM's message store, used both to seed the message and to check that it is gone.
	 */
	private static final Uri ICC = Uri.parse("content://sms/icc");
	private ContentResolver mResolver;

	/** PreferenceHelper keeps one instance for the whole test process. */
	@After
	public void tearDown() throws Exception {
		ProviderTests.resetPreferences();
	}

	@Before
	public void setUp() {
		PhoneStubs.register();
		// The phone's messages were copied already, so the screen does not turn to the guide.
		PreferenceHelper.getDefPref(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("need_init_db", false).commit();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues sim = new ContentValues();
		sim.put("address", "13800000001");
		sim.put("body", "kept on the SIM");
		// A fixed timestamp keeps the seeded row the same on every run.
		sim.put("date", Long.valueOf(1300000000000L));
		sim.put("status", Integer.valueOf(1));
		mResolver.insert(ICC, sim);
	}

	/**
	 * The list can hold items that are not messages, so the first item that is a Cursor is taken
	 * as the message row; -1 means no message row, which the final delete check relies on.
	 */
	private static int firstMessagePosition(ListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Cursor) {
				return i;
			}
		}
		return -1;
	}

	private static MenuItem contextItem(int id, int position) {
		// Context menu handlers learn the row from getMenuInfo, so the fake item returns an
		// AdapterContextMenuInfo with that position, a null view and id 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * Counts the rows a query returns and closes the cursor even if getCount throws.
	 */
	private int count(Uri uri) {
		Cursor c = mResolver.query(uri, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** The SIM's message is listed; copied, it lands in the inbox; deleted, it leaves the SIM. */
	@Test
	public void simMessageIsCopiedToPhoneAndDeleted() {
		ManageSimMessages screen = Robolectric.buildActivity(ManageSimMessages.class).setup().get();
		ListView list = screen.getListView();
		int position = firstMessagePosition(list);
		assertNotEquals(-1, position);

		// The copied message is looked up in the inbox by its address, so exactly one row with the
		// SIM's body must be found.
		screen.onContextItemSelected(contextItem(ManageSimMessages.MENU_COPY_TO_PHONE, position));
		Cursor inbox = mResolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "body" },
				"address=?", new String[] { "13800000001" }, null);
		try {
			assertEquals(1, inbox.getCount());
			inbox.moveToFirst();
			assertEquals("kept on the SIM", inbox.getString(0));
		} finally {
			inbox.close();
		}

		// Delete uses the position found before the copy; it asks for confirmation, and idling the
		// main looper lets the work started by the click finish before the checks.
		screen.onContextItemSelected(contextItem(ManageSimMessages.MENU_DELETE, position));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, count(ICC));
		assertEquals(-1, firstMessagePosition(list));
	}
}
