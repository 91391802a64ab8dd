/*
 * Checks that picking the test activity's menu item opens the agent dialog with its weighted
 * panel.
 */
package com.caltelix.cppagent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.caltelix.cppagent.view.dialog.WeightedLinearLayout;
import com.caltelix.msg.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TestActivityTest {

    @Test
    public void menuItemOpensTheAgent() {
        // setupActivity takes the activity through create, start and resume before the click.
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);

        shadowOf(activity).clickMenuItem(2012);

        // Robolectric's most recently shown dialog, which should be the one the click opened.
        Dialog agent = ShadowDialog.getLatestDialog();
        assertNotNull(agent);
        assertTrue(agent.isShowing());
        assertTrue(agent.findViewById(R.id.agent_panel) instanceof WeightedLinearLayout);
    }
}
