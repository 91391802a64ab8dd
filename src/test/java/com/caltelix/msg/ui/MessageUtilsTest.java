package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.MmsApp;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SmileyParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(AppTestRunner.class)
public class MessageUtilsTest {

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Today's messages show their time, older years show the year. */
    @Test
    public void timestampShowsTimeTodayAndYearForOldMessages() {
        long now = System.currentTimeMillis();
        // The framework's clock (Time.setToNow) is Robolectric's, which starts in 1970; on a
        // device it is the one the app's own System.currentTimeMillis() reads.
        SystemClock.setCurrentTimeMillis(now);
        // A timestamp from today is expected to show a clock time, which is checked by the colon.
        String today = MessageUtils.formatTimeStampString(context(), now);
        assertTrue(today, today.contains(":"));

        // Two years back always falls in another calendar year, so the formatted string must carry
        // that year.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -2);
        String older = MessageUtils.formatTimeStampString(context(), old.getTimeInMillis());
        assertTrue(older, older.contains(String.valueOf(old.get(Calendar.YEAR))));
    }

    /** The "date adjustment" setting moves shown dates by whole hours; none leaves them. */
    @Test
    public void dateAdjustmentMovesDatesByHours() {
        Context context = context();
        PreferenceHelper.getDefPref(context).edit().putString("pref_key_date_adjustment", "2")
                .commit();
        try {
            // Cache holds the adjustment read from preferences, so it is reloaded after each
            // change; otherwise the old offset would still apply.
            Cache.getInstance().reloadDateAdjustment(context);
            // The value "2" means hours: 2 * 3,600,000 ms = 7,200,000 ms, and adding the input 5
            // gives 7,200,005.
            assertEquals(2 * 3600000L + 5, MessageUtils.getOffsetedDateTime(context, 5));
        } finally {
            // PreferenceHelper and Cache keep their values for the whole test process
            PreferenceHelper.getDefPref(context).edit().putString("pref_key_date_adjustment", "")
                    .commit();
            Cache.getInstance().reloadDateAdjustment(context);
        }
        // An empty setting means no offset, so the input 5 comes back unchanged.
        assertEquals(5, MessageUtils.getOffsetedDateTime(context, 5));
    }

    /** The swiped page and the TabMenu's mode switch share one mode. */
    @Test
    public void viewIdAndConversationModeAgree() {
        Context context = context();
        // View id 1 is the non-conversation mode. Switching the mode turns it to conversation mode
        // with view id 0, so both accessors read one shared state.
        MessageUtils.setCurentViewId(context, 1);
        assertFalse(MessageUtils.isConversationMode(context));
        assertEquals(1, MessageUtils.getCurentViewId(context));

        MessageUtils.switchViewMode(context);
        assertTrue(MessageUtils.isConversationMode(context));
        assertEquals(0, MessageUtils.getCurentViewId(context));
    }

    /** The signature is appended only while it is enabled. */
    @Test
    public void signatureOnlyWhenEnabled() {
        Context context = context();
        PreferenceHelper.getDefPref(context).edit().putString("pref_key_signature", "Bob")
                .putBoolean("pref_key_enable_signature", false).commit();
        try {
            assertEquals("", MessageUtils.getSignature(context, false));
            PreferenceHelper.getDefPref(context).edit()
                    .putBoolean("pref_key_enable_signature", true).commit();
            // The signature comes back with a leading space, ready to append to a body.
            assertEquals(" Bob", MessageUtils.getSignature(context, false));
        } finally {
            // PreferenceHelper keeps one instance for the process: later tests send without it
            PreferenceHelper.getDefPref(context).edit().remove("pref_key_signature")
                    .remove("pref_key_enable_signature").commit();
        }
    }

    /** Addresses that go to the e-mail gateway: a letter first, then letters, digits, . _ - */
    @Test
    public void aliasRules() {
        assertTrue(MessageUtils.isAlias("bob.smith"));
        assertFalse(MessageUtils.isAlias("5551234"));
        // A lone letter is not taken as an alias, and neither is a name containing '@'.
        assertFalse(MessageUtils.isAlias("b"));
        assertFalse(MessageUtils.isAlias("bob@home"));
    }

    /** A smiley text in a message becomes its icon. */
    @Test
    public void smileyTextBecomesIcon() {
        SmileyParser.init(context());
        CharSequence text = MessageUtils.getSmileText("hi :-) there");
        ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // Only one span is made, and it starts at index 3, just after "hi ".
        assertEquals(3, ((Spanned) text).getSpanStart(spans[0]));
    }

    /** Without the pro key package the app counts as unpaid. */
    @Test
    public void noProKeyMeansUnpaid() {
        // The test environment installs no pro key package, so this static flag is false.
        assertFalse(MmsApp.IS_PRO_KEY_INSTALLED);
    }
}
