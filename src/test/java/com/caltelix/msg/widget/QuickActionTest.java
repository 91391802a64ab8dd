/*
 * Drives two quick-action popups under Robolectric and checks that each closes after its action
 * runs. A long press on the theme_black cell of ThemeShowActivity's grid opens a popup whose first
 * button applies that theme. A tap on the first feedback category of UserFeedbackActivity opens a
 * popup of four moods, and the chosen mood fills the feedback text. Both tests reach their popup
 * through shownPopup.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.ui.ThemeShowActivity;
import com.caltelix.msg.ui.UserFeedbackActivity;
import com.caltelix.msg.util.ThemeUtils;

/** The quick-action popups of the theme showcase and of the feedback screen. */
@RunWith(AppTestRunner.class)
public class QuickActionTest {

    /** Each test has its own settings; the theme name is also cached: no theme for later tests. */
    @Before
    public void setUp() throws Exception {
        ProviderTests.resetPreferences();
    }

    @After
    public void tearDown() throws Exception {
        // This runs before the second reset, so whatever the theme call writes into preferences is
        // cleared as well.
        ThemeUtils.setCurrentTheme(RuntimeEnvironment.getApplication(), "theme_default");
        ProviderTests.resetPreferences();
    }

    private static PopupWindow shownPopup() {
        // Idling the main looper runs any work the long press or click posted, so a popup shown
        // from a posted task is already in place when the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void aLongPressedThemeIsAppliedFromItsPopup() {
        Context context = RuntimeEnvironment.getApplication();
        ThemeShowActivity screen = Robolectric.buildActivity(ThemeShowActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.local_theme_grid);
        // The grid's item order isn't fixed here, so every position is checked and only the cell
        // holding theme_black is long-pressed.
        for (int i = 0; i < grid.getCount(); i++) {
            if ("theme_black".equals(((ThemeMetaInfo) grid.getItemAtPosition(i)).getPackageName())) {
                // getChildAt counts only the views laid out on screen, so position i maps to child
                // i minus the first visible position; position 3 with first visible 0 is child 3.
                View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
                // The long-click listener is called directly, with i as both position and id,
                // instead of through a touch gesture.
                grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, i);
            }
        }

        PopupWindow popup = shownPopup();
        // The popup's buttons sit under its tracks container, and the apply action is expected as
        // its first child.
        ViewGroup buttons = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        Button apply = (Button) buttons.getChildAt(0);
        assertEquals(context.getString(R.string.theme_apply), apply.getText().toString());
        apply.performClick();

        assertFalse(popup.isShowing());
        assertEquals("theme_black", ThemeUtils.getCurrentTheme(context));
    }

    @Test
    public void aMoodPickedInThePopupFillsTheFeedbackText() {
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        // Tapping the first feedback category is what opens the mood popup.
        screen.findViewById(R.id.feedback_category_1).performClick();

        PopupWindow popup = shownPopup();
        ViewGroup moods = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        assertEquals(4, moods.getChildCount());
        // The second mood (index 1) should put the feedback_emotion_1_2 text into the content
        // field.
        moods.getChildAt(1).performClick();

        assertFalse(popup.isShowing());
        assertEquals(screen.getString(R.string.feedback_emotion_1_2),
                ((EditText) screen.findViewById(R.id.content)).getText().toString());
    }
}
