/*
 * Walks the last two steps of the first-run guide with cleared preferences. Each screen is moved
 * to its second choice through onScrollViewChanged(1) and advanced through menu item 1. The test
 * then checks what each step stored and which screen starts next.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class GuideStepsTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// Cleared preferences mean the stored choices checked below come only from these steps.
		PreferenceHelper.getDefPref(mContext).edit().clear().commit();
	}

	/**
	 * First run, steps 2 and 3: folders and the list view are chosen; going on from step 3 stores
	 * both, ends the guide and goes to the database copy.
	 */
	@Test
	public void lastStepsStoreChoicesAndEndGuide() {
		GuideTwoActivity two = Robolectric.buildActivity(GuideTwoActivity.class).setup().get();
		two.onScrollViewChanged(1);
		// Menu item 1 goes on to the next step, and by then the choice from the scroll view is
		// stored, so conversation mode reads false.
		Shadows.shadowOf(two).clickMenuItem(1);
		assertFalse(MessageUtils.isConversationMode(mContext));
		Intent next = Shadows.shadowOf(two).getNextStartedActivity();
		assertEquals(GuideThreeActivity.class.getName(), next.getComponent().getClassName());

		GuideThreeActivity three = Robolectric.buildActivity(GuideThreeActivity.class, next).setup().get();
		three.onScrollViewChanged(1);
		Shadows.shadowOf(three).clickMenuItem(1);
		assertFalse(MessageUtils.isBubbleView(mContext));
		assertTrue(PreferenceHelper.getDefPref(mContext).getBoolean("pref_key_guide_finished", false));
		assertEquals(InitDbWaitingActivity.class.getName(),
				Shadows.shadowOf(three).getNextStartedActivity().getComponent().getClassName());
		// The last step finishes itself, so back does not return to the guide.
		assertTrue(three.isFinishing());
	}
}
