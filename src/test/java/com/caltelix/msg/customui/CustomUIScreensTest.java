/*
 * Drives the custom list and conversation screens end to end. Each screen is opened the way the
 * advanced settings open it, and rows are clicked to show a setting panel. Back is pressed three
 * times to reach the save-as dialog. The result is then checked in the saved config file, in
 * CustomUIManager's state, and in views that apply the look.
 */
package com.caltelix.msg.customui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.ui.PreferenceAdvancedActivity;
import com.caltelix.msg.util.Font;
import com.caltelix.msg.util.FontPackage;
import com.caltelix.msg.util.NameValueItem;
import com.caltelix.msg.util.PreferenceHelper;

/** The custom-look screens, opened from the advanced settings: customise, save, reset. */
@RunWith(AppTestRunner.class)
public class CustomUIScreensTest {

    /** Each test has its own settings (not those PreferenceHelper kept); the guide is done. */
    @Before
    public void setUp() throws Exception {
        ProviderTests.resetPreferences();
        PreferenceHelper.getDefPref(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("need_init_db", false).commit();
    }

    /** The configs and the current choice are process-wide: no custom look for later tests. */
    @After
    public void tearDown() throws Exception {
        CustomUIManager.resetCurrentCustom();
        ProviderTests.resetPreferences();
    }

    /**
     * Builds the advanced settings and clicks the preference with this key through its hidden
     * performClick(PreferenceScreen), called by reflection. It checks that the started intent
     * targets the expected screen, then builds that screen from the same intent, so any extras the
     * settings add reach it.
     */
    private static <T extends Activity> T openFromAdvancedSettings(String key, Class<T> screen) {
        PreferenceAdvancedActivity settings = Robolectric.buildActivity(PreferenceAdvancedActivity.class)
                .setup().get();
        ReflectionHelpers.callInstanceMethod(settings.findPreference(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /**
     * Clicks a row the way a user would: the adapter's view for the position is passed, with the
     * position used as both position and id.
     */
    private static void clickRow(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Back closes the panel, then the menu; the third back asks for a name, which is saved. */
    private static void backAndSaveAs(Activity screen, String name) {
        for (int i = 0; i < 3; i++) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // The latest dialog is the save-as prompt opened by the third back; its custom view is
        // taken to be the name field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // The screen stays open until the name is confirmed, and finishes once the look is saved.
        assertFalse(screen.isFinishing());
        confirm(dialog);
        assertTrue(screen.isFinishing());
    }

    /** The dialog hands its button's click to the listener through the main looper. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the avatar width from the first row of the preview conversation list. The adapter
     * builds the row afresh, so it reflects the look in force now; the tests compare this width
     * before and after a change.
     */
    private static int previewAvatarWidth(Activity screen) {
        ListView preview = (ListView) screen.findViewById(R.id.list_conversation);
        View row = preview.getAdapter().getView(0, null, preview);
        return ((ImageView) row.findViewById(R.id.avatar)).getLayoutParams().width;
    }

    @Test
    public void aListLookIsSavedLoadedBackAndResetToTheTheme() {
        CustomUIListActivity screen = openFromAdvancedSettings("pref_key_msg_list", CustomUIListActivity.class);
        int themeWidth = previewAvatarWidth(screen);
        clickRow(screen, R.id.listview, 1); // avatar size
        clickRow(screen, R.id.list_head_setting, 1); // small
        backAndSaveAs(screen, "Small faces");

        // Saving made the new file the current list look, under the same 1 this file uses for the
        // list throughout.
        File saved = CustomUIManager.getCurrentConfigFile(1);
        assertTrue(saved.exists());
        assertEquals("Small faces", CustomUIManager.getConfigHeader(saved).mName);
        // Clearing the in-memory list config before load proves the value comes from the file:
        // avatar_size 0 is what the small choice wrote.
        CustomUIManager.getListInstance().resetConfigData();
        CustomUIManager.getListInstance().load(RuntimeEnvironment.getApplication(), saved.getName());
        assertEquals(0, CustomUIManager.getListInstance().getInt("avatar_size"));

        // Opened again, the screen shows the saved look; reset brings the theme's back.
        screen = Robolectric.buildActivity(CustomUIListActivity.class).setup().get();
        int smallWidth = previewAvatarWidth(screen);
        assertTrue(smallWidth < themeWidth);
        // Row 6 asks to reset. Confirming the dialog clears the current choice to an empty string
        // and empties the list config, so the preview returns to the theme's width.
        clickRow(screen, R.id.listview, 6);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", CustomUIManager.getCurrentCustom(1));
        assertTrue(CustomUIManager.getListInstance().isEmpty());
        assertEquals(themeWidth, previewAvatarWidth(screen));
    }

    @Test
    public void aSavedBubbleFontSizeReachesTheConversationBubbles() {
        CustomUIConvActivity screen = openFromAdvancedSettings("pref_key_conversation", CustomUIConvActivity.class);
        clickRow(screen, R.id.listview, 3); // received font
        View panel = screen.findViewById(R.id.custom_receive_subject_setting);
        ((SeekBar) panel.findViewById(R.id.text_size_seekbar)).setProgress(20); // size 25
        backAndSaveAs(screen, "Big received");

        TextView bubble = new TextView(RuntimeEnvironment.getApplication());
        // true styles the bubble as received; its size must come from the look just saved, checked
        // against 25 within 0.01.
        ThemeManager.applyBubbleText(bubble, true);
        assertEquals(25f, bubble.getTextSize(), 0.01f);
    }

    /** The family spinner gets its fonts only once the collection is shown: the saved one is kept. */
    @Test
    public void theFontPanelShowsTheSavedFontFamily() {
        // Writes one font package with two fonts and saves a list look whose contact font is the
        // second one, Mono. The screen then opens with that look already current, as if it had
        // been made earlier.
        ArrayList<Font> fonts = new ArrayList<Font>();
        fonts.add(new Font("Gentium", "/sdcard/fonts/Gentium.ttf"));
        fonts.add(new Font("Mono", "/sdcard/fonts/Mono.ttf"));
        HashMap<String, FontPackage> packages = new HashMap<String, FontPackage>();
        packages.put("sdcard", new FontPackage("sdcard", "SD card", fonts));
        FontPackage.writeXML(RuntimeEnvironment.getApplication(), packages);
        CustomConfig look = new CustomConfig();
        look.mContactFontSetting.init("sdcard", "/sdcard/fonts/Mono.ttf", 0, 20f, "#FF000000");
        look.setIsUserDefined(true);
        CustomUIManager.saveAndUseConfig("Mono names", 1, look);

        CustomUIListActivity screen = Robolectric.buildActivity(CustomUIListActivity.class).setup().get();
        clickRow(screen, R.id.listview, 2); // contact font
        // The family spinner fills after a delay once the panel is shown; advancing the main
        // looper by 200 ms lets that happen before the selection is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Spinner family = (Spinner) screen.findViewById(R.id.custom_contact_setting).findViewById(R.id.spinner2);
        // The selection must be the saved font's path, not the first entry, Gentium, where a
        // freshly filled spinner would rest.
        assertEquals("/sdcard/fonts/Mono.ttf", ((NameValueItem) family.getSelectedItem()).getValue());
    }
}
