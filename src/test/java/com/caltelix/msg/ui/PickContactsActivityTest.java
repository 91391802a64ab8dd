/*
 * Opens the contact picker with three stub contacts and one number preselected in a different
 * format, checks two more boxes, presses pick, and reads the result intent. The result shows that
 * the preselected number matched Alice's stored one despite different separators, and that numbers
 * come back as digits without the +86 prefix. checkBox finds a row by the text of its name view
 * and returns that row's checkbox.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The contact picker (action PICK_CONTACTS) returns the checked numbers, preselected ones once. */
@RunWith(AppTestRunner.class)
public class PickContactsActivityTest {

	@Test
	public void returnsPickedNumbersAndThePreselectedOneOnce() {
		PhoneStubs.register();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		PhoneStubs.addContact(resolver, "Alice", "+86 138-0000-0001");
		PhoneStubs.addContact(resolver, "Bob", "13900000002");
		PhoneStubs.addContact(resolver, "Carol", "13700000003");
		ArrayList<String> preselected = new ArrayList<String>();
		// Spaces here where the stored number has dashes, yet Alice comes up checked, so the
		// picker matches numbers by more than their exact text.
		preselected.add("+86 138 0000 0001");
		Intent intent = new Intent("com.caltelix.msg.PICK_CONTACTS")
				.putStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER", preselected);

		Activity activity = Robolectric.buildActivity(PickContactsActivity.class, intent).setup().get();
		// The contacts list and the pick button live in the tab host's current tab, so both are
		// looked up in that tab's view.
		View contacts = ((TabActivity) activity).getTabHost().getCurrentView();
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		assertTrue(checkBox(list, "Alice").isChecked());
		checkBox(list, "Bob").performClick();
		checkBox(list, "Carol").performClick();
		contacts.findViewById(R.id.btn_pick).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<String> picked = shadowOf(activity).getResultIntent()
				.getStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER");
		// Sorted because the result order is not asserted; Alice's number, preselected and also
		// stored, appears once, as 13800000001 without +86 or separators.
		Collections.sort(picked);
		assertEquals(Arrays.asList("13700000003", "13800000001", "13900000002"), picked);
	}

	private static CheckBox checkBox(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built straight from the adapter with no recycled view, so no layout pass is
			// needed; a name with no row fails the test through AssertionError.
			View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				return (CheckBox) row.findViewById(R.id.checkbox);
			}
		}
		throw new AssertionError("no row for " + name);
	}
}
