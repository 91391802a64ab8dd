/*
 * Gives a stub contact's number a nickname on the nickname screen and checks that Contact then
 * returns it. The number reaches the screen through the EXTRA_NUMBERS list; the test waits for the
 * list's adapter, lays the list out so its rows exist as children, types into the second row's
 * nickname field and presses pick.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Nicknames: the one given to a number on the nickname screen is the one Contact shows. */
@RunWith(AppTestRunner.class)
public class PickNickNameActivityTest {

	@Test
	public void nicknameSetForANumberIsShownByContact() throws Exception {
		PhoneStubs.register();
		Application app = RuntimeEnvironment.getApplication();
		Contact.init(app);
		PhoneStubs.addContact(app.getContentResolver(), "Robert", "13900000002");
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add("13900000002");
		Intent intent = PickNickNameActivity.getLaunchIntent(app)
				.putStringArrayListExtra("com.caltelix.msg.EXTRA_NUMBERS", numbers);

		PickNickNameActivity activity = Robolectric.buildActivity(PickNickNameActivity.class, intent)
				.setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits at most five seconds, idling the main looper so work posted to it runs and
		// sleeping 10 ms a turn so the worker thread can progress; two rows are needed because row
		// 1 is edited below.
		long end = System.currentTimeMillis() + 5000;
		// The adapter is set from a worker thread through the main looper, so it may come later.
		while ((list.getAdapter() == null || list.getAdapter().getCount() < 2)
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// getChildAt only sees rows made by layout, so the list is measured and laid out at a
		// fixed 480 by 800 first.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		((EditText) list.getChildAt(1).findViewById(R.id.nickname)).setText("Bobby");
		activity.findViewById(R.id.btn_pick).performClick();

		// Contact.init runs again before the lookup, so the check is made after the nickname was
		// saved rather than on what the first init set up.
		Contact.init(app);
		assertEquals("Bobby", Contact.get("13900000002", true).getNickName());
	}
}
