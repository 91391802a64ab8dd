/*
 * Tests the app's EditTextPreference dialog against default shared preferences. setUp attaches the
 * preference to a PreferenceScreen from a PreferenceManager built for a plain activity, so it has
 * a manager to store its value under its key. typeAndClose opens the dialog, types text, clicks a
 * button and idles the main looper. The tests use it to check that OK stores the text and shows it
 * again, and that cancel or back keeps the earlier value.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;

@RunWith(AppTestRunner.class)
public class EditTextPreferenceTest {

    private Activity mActivity;
    private EditTextPreference mPref;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        // PreferenceManager's constructor that takes a Context is not public, so it is called by
        // reflection.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(Context.class, mActivity));
        PreferenceScreen screen = manager.createPreferenceScreen(mActivity);
        mPref = new EditTextPreference(mActivity, Robolectric.buildAttributeSet().build());
        mPref.setKey("pref_key_signature");
        // Both button texts are set so the dialog shows a positive and a negative button; the
        // tests click them as R.id.button1 and R.id.button2.
        mPref.setPositiveButtonText(android.R.string.ok);
        mPref.setNegativeButtonText(android.R.string.cancel);
        // The preference only stores its text once it is added to a screen that has a manager.
        screen.addPreference(mPref);
    }

    private Dialog typeAndClose(String text, int buttonId) {
        // A null Bundle means no saved dialog state to restore.
        mPref.showDialog(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        mPref.getEditText().setText(text);
        dialog.findViewById(buttonId).performClick();
        // The dialog tells the preference of its dismiss through the main looper.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void okStoresTheTypedTextUnderTheKeyAndShowsItWhenOpenedAgain() {
        Dialog dialog = typeAndClose("Sent from my phone", R.id.button1);

        assertEquals(false, dialog.isShowing());
        assertEquals("Sent from my phone", PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("pref_key_signature", null));
        // The field is cleared first, so the text seen on reopening must come from the stored
        // value.
        mPref.getEditText().setText("");
        mPref.showDialog(null);
        assertEquals("Sent from my phone", mPref.getEditText().getText().toString());
    }

    @Test
    public void cancelKeepsTheStoredText() {
        typeAndClose("first", R.id.button1);
        // closed with back after an earlier OK
        mPref.showDialog(null);
        mPref.getEditText().setText("third");
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // The negative button is tried last, so neither kind of close may replace "first".
        typeAndClose("second", R.id.button2);

        assertEquals("first", mPref.getText());
        assertEquals("first", PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("pref_key_signature", null));
    }
}
