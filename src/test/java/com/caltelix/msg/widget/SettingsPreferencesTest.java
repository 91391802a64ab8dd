/*
 * Opens the app's settings activities under Robolectric and works their preferences as a user
 * does. tap calls a preference's onClick by reflection and runs the main looper. choose also
 * clicks an item in the newest alert dialog. One test sets the LED on, its colour to red and
 * custom times of 400/1600 ms, and checks that the test notification carries them. One picks the
 * first system sound from the RingtoneList that the ringtone preference starts. One scans a font
 * file on external storage and waits for the scan summary.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.ui.NotificationAdvancedSettings;
import com.caltelix.msg.ui.PreferenceAdvancedActivity;
import com.caltelix.msg.ui.PreferenceBaseActivity;
import com.caltelix.msg.ui.RingtoneList;
import com.caltelix.msg.util.FontPackage;
import com.caltelix.msg.util.PreferenceHelper;

/** The settings screens' own preferences, used as a user does: tap, choose, confirm. */
@RunWith(AppTestRunner.class)
public class SettingsPreferencesTest {

    /** Each test has its own settings, not those PreferenceHelper kept from earlier tests. */
    @Before
    @After
    public void resetPreferences() throws Exception {
        ProviderTests.resetPreferences();
    }

    private static Preference tap(PreferenceActivity screen, String key) {
        Preference pref = screen.findPreference(key);
        // Preference.onClick is protected, so the tap on a row is reproduced by calling it through
        // reflection.
        ReflectionHelpers.callInstanceMethod(pref, "onClick");
        // Idling runs work the click posted, so a dialog or a started activity is in place before
        // the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }

    private static void choose(PreferenceActivity screen, String key, int entry) {
        tap(screen, key);
        // Clicks the list item at that index in the newest alert dialog, and the idle after it
        // lets the choice's handling finish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog ledTimesDialog(PreferenceActivity screen) {
        // Choosing this entry opens a further dialog for the on and off times, which is then the
        // latest dialog shown.
        choose(screen, "pref_key_led_flash_count", 0); // custom
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void customLedTimesAndColourReachTheTestNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationAdvancedSettings screen = Robolectric.buildActivity(NotificationAdvancedSettings.class)
                .setup().get();
        // Tapping toggles the LED preference from its reset state before the colour and times are
        // set.
        tap(screen, "pref_key_open_led");
        choose(screen, "pref_key_led_color", 1); // red

        Dialog times = ledTimesDialog(screen);
        ((EditText) times.findViewById(R.id.on_time)).setText("400");
        ((EditText) times.findViewById(R.id.off_time)).setText("1600");
        times.findViewById(R.id.button1).performClick();
        // Confirming stores the custom choice's value "0" under the flash-count key; the times
        // themselves are checked by reopening the dialog.
        assertEquals("0", PreferenceHelper.getDefPref(context).getString("pref_key_led_flash_count", null));
        // Opened again, the dialog shows the stored times.
        times = ledTimesDialog(screen);
        assertEquals("1600", ((EditText) times.findViewById(R.id.off_time)).getText().toString());
        times.dismiss();

        tap(screen, "pref_key_notification_test");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(TestNotificationPreference.NOTIFICATION_ID);
        // Colour entry 1 becomes Color.RED, and the 400 and 1600 typed into the dialog become
        // ledOnMS and ledOffMS.
        assertEquals(Color.RED, posted.ledARGB);
        assertEquals(400, posted.ledOnMS);
        assertEquals(1600, posted.ledOffMS);
    }

    @Test
    public void theRingtoneChosenInTheListIsStoredUnderThePreferencesKey() {
        Context context = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Gives the default notification sound a 2000 ms duration with no preparation delay, so
        // the shadow MediaPlayer can load it if the list plays the item that is picked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        PreferenceBaseActivity settings = Robolectric.buildActivity(PreferenceBaseActivity.class).setup().get();
        tap(settings, "pref_key_ringtone");
        // The preference starts RingtoneList instead of showing a dialog; the captured intent
        // builds that activity below, so whatever the intent carries reaches it.
        Intent opened = shadowOf(settings).getNextStartedActivity();

        RingtoneList list = Robolectric.buildActivity(RingtoneList.class, opened).setup().get();
        ListView sounds = (ListView) list.findViewById(R.id.system_ringtone_list);
        // The adapter builds the row-0 view that is passed as the clicked view; row 0 is expected
        // to be the default notification sound asserted below.
        sounds.performItemClick(sounds.getAdapter().getView(0, null, sounds), 0, 0);
        // Advances the main looper by 300 ms, so work the click posted with a delay runs before OK
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.findViewById(R.id.btn_ok).performClick();

        assertEquals(sound, PreferenceHelper.getRingtoneUri(context, "pref_key_ringtone", null));
    }

    @Test
    public void scanningFontsFromTheAdvancedSettingsOffersThemToTheCustomLooks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
        // An empty Gentium.ttf in the fonts folder of external storage is enough for the scan to
        // count it.
        fonts.mkdirs();
        new File(fonts, "Gentium.ttf").createNewFile();
        PreferenceAdvancedActivity settings = Robolectric.buildActivity(PreferenceAdvancedActivity.class)
                .setup().get();

        Preference scan = tap(settings, "pref_key_scan_font");
        String done = context.getString(R.string.scan_font_result, 1);
        // The scan's result arrives after the tap returns, so this polls up to 100 times, 20 ms
        // apart (about 2 seconds), running main-looper work each round until the summary reports
        // one font.
        for (int i = 0; i < 100 && !done.equals(String.valueOf(scan.getSummary())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(done, String.valueOf(scan.getSummary()));
        // The stored font's name is the file name without its .ttf ending.
        assertEquals("Gentium", FontPackage.getFontListByPkg(context, "sdcard").get(0).getName());
    }
}
