/*
 * Static helpers that the app's screens call instead of repeating the same steps. Settings come
 * from the default shared preferences or from the Cache singleton, so view mode, date adjustment
 * and date format are read in one place. Message helpers query and update the SMS, MMS and app
 * providers through SqliteWrapper, and updateSummary applies the same change to the MessageSummary
 * row of that message. Screen helpers build intents for ComposerActivity and the view screens and
 * start them through one private startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context
 * is not an Activity. The dialog, title-bar and list helpers build views and AlertDialogs that act
 * on those same providers and preferences.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.google.android.mms.pdu.PduBody;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.google.android.mms.pdu.GenericPdu;
import com.caltelix.google.android.mms.pdu.MultimediaMessagePdu;
import com.caltelix.google.android.mms.pdu.PduPart;
import com.caltelix.msg.MmsApp;
import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import client.core.Core;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.data.LanguageRelease;
import com.caltelix.msg.cloud.service.XNotificationService;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.cloud.task.HttpGetTask;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomConfig;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.recommend.EasyRecommendsActivity;
import com.caltelix.msg.util.Font;
import com.caltelix.msg.util.FontPackage;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SmileyParser;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.SmsSingleRecipientSender;
import com.caltelix.storage.LocalStorage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's shared helpers: the screens that open a message, a thread or the composer, the
 * title-bar views, date and text formatting, and the preference reads that many screens share.
 */
public class MessageUtils {
    private static final String TAG = "MessageUtils";

    /** Root folder of the app's files on external storage (logs, downloads). */
    public static final String CALTELIX_MSG_DIR = Environment.getExternalStorageDirectory()
            + File.separator + "CALTELIX" + File.separator + "caltelix_msg";

    public static final int THUMBNAIL_LARGE_PIX_SIZE = 480;

    // Extras understood by ComposerActivity.
    public static final String EXTRA_THREAD_ID = "thread_id";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_SMS_BODY = "sms_body";
    public static final String EXTRA_FORWARD = "forwarded_message";
    public static final String EXTRA_EXIT_ON_SENT = "exit_on_sent";
    public static final String EXTRA_IS_FROM_POPUP = "is_from_popup";
    public static final String EXTRA_MSG_URI = "msg_uri";
    public static final String EXTRA_SUBJECT = "subject";

    /**
     * Keys into the default shared preferences returned by getPrefs. Each getter gives its own
     * default when a key is absent: most are false, need_init_db, bubble view and avatar are true,
     * and the last version code is -1.
     */
    private static final String KEY_NEED_INIT_DB = "need_init_db";
    private static final String KEY_MSG_VIEW = "pref_key_msg_view";
    private static final String KEY_BUBBLE_VIEW = "pref_key_bubble_view";
    private static final String KEY_TRANS_EFFECT = "pref_key_trans_effect_setting";
    private static final String KEY_PRIVACY_POPUP = "pref_key_privacy_popup";
    private static final String KEY_RESTRICT_POPUP = "pref_key_restrict_popup";
    private static final String KEY_FILTER_DISABLED = "pref_key_disable_other_notifications";
    private static final String KEY_ENABLE_SIGNATURE = "pref_key_enable_signature";
    private static final String KEY_SIGNATURE = "pref_key_signature";
    private static final String KEY_TIMESTAMP_FIX = "pref_key_timestamp_fix";
    private static final String KEY_LOCK_PATTERN = "pref_key_lock_pattern_enable";
    private static final String KEY_SHOW_AVATAR = "pref_key_show_avatar";
    private static final String KEY_LAST_VERSION = "com.caltelix.msg.LAST_VERSION_CODE";

    /**
     * These are the stored values of KEY_MSG_VIEW. isConversationMode checks only for "box", so a
     * missing or unknown value counts as conversation mode.
     */
    private static final String VIEW_MODE_CONVERSATION = "conversation";
    private static final String VIEW_MODE_BOX = "box";

    private static boolean sQuickActionForButton = false;

    private MessageUtils() {
    }

    /**
     * One entry per package returned by getPackagesInfo. mVersionCode stays 0 when the package
     * manager no longer knows the package.
     */
    public static class PackageInfo {
        public String mPackageName;
        public int mVersionCode;

        public PackageInfo(String packageName, int versionCode) {
            mPackageName = packageName;
            mVersionCode = versionCode;
        }
    }

    /**
     * Every preference read and write in this class goes through this call, so they all share
     * PreferenceHelper's default preference file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceHelper.getDefPref(context);
    }

    // ---------------------------------------------------------------- state and preferences

    /** True until InitDbService has copied the phone's messages (it writes need_init_db=false). */
    public static boolean needInitDb(Context context) {
        // The default is true, so on a fresh install the answer is "needs init" until the key is
        // written as false.
        return getPrefs(context).getBoolean(KEY_NEED_INIT_DB, true);
    }

    /** The main screen shows conversations (view id 0) or folders (view id 1). */
    public static boolean isConversationMode(Context context) {
        // The mode comes from Cache and not from the preference itself. setCurentViewId reloads
        // Cache after writing, so both stay in step.
        return !VIEW_MODE_BOX.equals(Cache.getInstance().getCurrentMsgViewMode(context));
    }

    /**
     * Maps the mode to the 0/1 ids used by the view switcher: conversation gives 0 and box gives
     * 1.
     */
    public static int getCurentViewId(Context context) {
        return isConversationMode(context) ? 0 : 1;
    }

    public static void setCurentViewId(Context context, int viewId) {
        // Only viewId 1 selects box mode; any other value, such as 0 or 2, stores conversation.
        // commit() writes synchronously, so the reload on the next line reads the new value.
        getPrefs(context).edit().putString(KEY_MSG_VIEW,
                viewId == 1 ? VIEW_MODE_BOX : VIEW_MODE_CONVERSATION).commit();
        // Without this reload, isConversationMode would keep returning the value Cache read before
        // the write.
        Cache.getInstance().reloadCurrentMsgViewMode(context);
    }

    public static void switchViewMode(Context context) {
        // Toggles: conversation (0) becomes box (1) and box becomes conversation.
        setCurentViewId(context, isConversationMode(context) ? 1 : 0);
    }

    public static boolean isBubbleView(Context context) {
        return getPrefs(context).getBoolean(KEY_BUBBLE_VIEW, true);
    }

    public static boolean isShowAvatar(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_AVATAR, true);
    }

    /** The popup shows the body unless "privacy popup" is on. */
    public static boolean isShowPopupContent(Context context) {
        return !getPrefs(context).getBoolean(KEY_PRIVACY_POPUP, false);
    }

    /** "Restrict popup": no popup while the phone is in a call. */
    public static boolean isRestrictPopup(Context context) {
        // Both conditions must hold. With the setting off, the popup shows even during a call;
        // with it on, the popup is held back only while the call state is not idle.
        return getPrefs(context).getBoolean(KEY_RESTRICT_POPUP, false) && isPhoneEngaged(context);
    }

    public static boolean isDisableOtherNotification(Context context) {
        return getPrefs(context).getBoolean(KEY_FILTER_DISABLED, false);
    }

    public static boolean isTimeStampFixEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_TIMESTAMP_FIX, false);
    }

    public static boolean isLockPatternEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_LOCK_PATTERN, false);
    }

    /** The guide and smiley pages show their page indicator at the bottom. */
    public static boolean IsBottomIndicator() {
        // This is a fixed answer with no setting behind it.
        return true;
    }

    public static void setQuickActionForButton(boolean quickAction) {
        // Stores a process-wide static flag. It is not saved and resets when the process restarts.
        sQuickActionForButton = quickAction;
    }

    /**
     * The screen transition of the single message view: -1 for none, else the effect 1..5 that
     * SwitchAnimation plays.
     */
    public static int getTransEffect(Context context) {
        // Stored "0" becomes -1, meaning no animation; any other parsed value passes through
        // unchanged. For example "3" gives 3, and an unparseable value gives 1 through
        // readTransEffect.
        int type = readTransEffect(context);
        return type == 0 ? -1 : type;
    }

    public static int getScreenTransEffectType(Context context) {
        // Clamps to the 1..5 range that SwitchAnimation knows. Anything outside it, including "0"
        // and negative values, falls back to effect 1.
        int type = readTransEffect(context);
        return (type < 1 || type > 5) ? 1 : type;
    }

    /**
     * The list preference stores the effect as a string. A missing key gives "1", and any parse
     * failure also gives 1, so callers never see an exception.
     */
    private static int readTransEffect(Context context) {
        try {
            return Integer.parseInt(getPrefs(context).getString(KEY_TRANS_EFFECT, "1"));
        } catch (Exception e) {
            return 1;
        }
    }

    /** The signature to append to a sent text, with its separating space; "" when none. */
    public static String getSignature(Context context, boolean force) {
        // force bypasses the enable switch, for example so a preview can show the signature while
        // the setting is off.
        SharedPreferences sp = getPrefs(context);
        if (force || sp.getBoolean(KEY_ENABLE_SIGNATURE, false)) {
            String signature = sp.getString(KEY_SIGNATURE, "");
            if (!TextUtils.isEmpty(signature)) {
                // The leading space keeps the signature apart from the body. A stored "Sent from
                // phone" comes back as " Sent from phone"; an empty stored value gives "" even
                // when force is true.
                return " " + signature;
            }
        }
        return "";
    }

    public static boolean isPhoneEngaged(Context context) {
        try {
            // Ringing and off-hook both count as engaged. Any failure, such as a missing
            // permission or no telephony service, is treated as idle.
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            return false;
        }
    }

    /** Ends the ordered SMS broadcast so that other messaging apps do not notify too. */
    public static void disableOtherSmsNotification(boolean disable, BroadcastReceiver receiver) {
        // Only an ordered broadcast can be aborted, so the check skips non-ordered deliveries and
        // a null receiver. Aborting stops lower-priority receivers from getting the SMS.
        if (disable && receiver != null && receiver.isOrderedBroadcast()) {
            receiver.abortBroadcast();
        }
    }

    /** Sound and vibration of a notification from the global or the contact's settings. */
    public static void setNotificationNoises(Context context, Notification notification,
            String address) {
        // In silent ringer mode no sound is set at all. In vibrate or normal mode the contact's
        // ringtone, or the global one, is used.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean silent = audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        if (!silent) {
            notification.sound = PreferenceHelper.getRingtoneUri(context, null, address);
        }
        // When vibration is wanted, a custom pattern for this address is preferred. With no
        // pattern, DEFAULT_VIBRATE is ORed into defaults so the system pattern plays and any other
        // default flags are kept.
        if (PreferenceHelper.needVibrating(context, address)) {
            long[] pattern = PreferenceHelper.getVirbratFreq(context, "pref_key_vibrate_freq", address);
            if (pattern != null) {
                notification.vibrate = pattern;
            } else {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
    }

    /**
     * Maps a stored vibration value to its label. The values and entries arrays are matched by
     * index, and the loop stops at the shorter array.
     */
    public static String getVibrateModeSelectedItem(Context context, String freq) {
        Resources res = context.getResources();
        String[] values = res.getStringArray(R.array.prefValues_vibrate_freq);
        String[] entries = res.getStringArray(R.array.prefEntries_vibrate_freq);
        // An empty or null value shows the first entry.
        if (TextUtils.isEmpty(freq)) {
            return entries[0];
        }
        for (int i = 0; i < values.length && i < entries.length; i++) {
            if (freq.equals(values[i])) {
                return entries[i];
            }
        }
        // a pattern that matches no preset is a custom one
        return entries.length > 4 ? entries[4] + " (" + freq + ")" : freq;
    }

    /** Names of every folder (labels table), system folders included. */
    public static String[] getFolderNames(Context context) {
        // Rows come in the provider's default order. A missing cursor gives an empty array, not
        // null.
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = SqliteWrapper.query(context, Label.CONTENT_URI, new String[] { "_id", "name" },
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    // Ids up to 32 get their display name from Label.getLabelNameById, so they
                    // follow the in-app language. Higher ids use the stored name as typed; for
                    // example id 5 is resolved by Label and id 40 uses its "name" column.
                    names.add(id > 32 ? c.getString(1) : Label.getLabelNameById(context, id));
                }
            } finally {
                c.close();
            }
        }
        return names.toArray(new String[names.size()]);
    }

    // ---------------------------------------------------------------- text and dates

    public static boolean isEmptyText(String text) {
        // Whitespace-only text counts as empty, so "  \n" is empty. TextUtils.isEmpty would treat
        // that string as non-empty.
        return text == null || text.trim().length() == 0;
    }

    /** An alias is 2..48 characters, a letter first, then letters, digits or . _ - */
    public static boolean isAlias(String string) {
        // Examples: "ab" and "a.b_c-1" pass; "a" is too short; "1ab" fails because of the leading
        // digit; "ab c" fails on the space. Character.isLetter also accepts non-Latin letters.
        if (string == null) {
            return false;
        }
        int len = string.length();
        if (len < 2 || len > 48 || !Character.isLetter(string.charAt(0))) {
            return false;
        }
        for (int i = 1; i < len; i++) {
            char c = string.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    public static CharSequence getSmileText(CharSequence text) {
        // null becomes "", so callers can pass the result straight to setText.
        if (text == null) {
            return "";
        }
        SmileyParser parser = SmileyParser.getInstance();
        // If the parser has not been initialised, the text is returned without smiley spans rather
        // than failing.
        return parser == null ? text : parser.addSmileySpans(text);
    }

    public static BaseAdapter getSmileyGridAdapter(Context context) {
        // Initialises the parser lazily, so the grid works even if no screen has called
        // SmileyParser.init before.
        if (SmileyParser.getInstance() == null) {
            SmileyParser.init(context);
        }
        return SmileyParser.getInstance().getGridAdapter(context);
    }

    /** A stored date moved by the "date adjustment" setting, in hours ("" or "0": none). */
    public static long getOffsetedDateTime(Context context, long date) {
        // The adjustment is a number of hours, held as a string in Cache, and may be fractional or
        // negative.
        String adjustment = Cache.getInstance().getDateAdjustment(context);
        if (TextUtils.isEmpty(adjustment)) {
            return date;
        }
        try {
            float hours = Float.parseFloat(adjustment.trim());
            // The hours are converted to milliseconds and truncated to long. For example "1.5"
            // adds 5,400,000 ms and "-2" subtracts 7,200,000 ms. A value that cannot be parsed
            // leaves the date unchanged.
            return date + (long) (hours * DateUtils.HOUR_IN_MILLIS);
        } catch (NumberFormatException e) {
            return date;
        }
    }

    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, false);
    }

    /**
     * Today's messages show the time, this year's the date without the year, older ones the full
     * date; fullFormat always adds the date and the time. Pref "pref_key_date_format" "1" writes
     * the date numerically.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        // The adjustment is applied before comparing with now. An adjustment can therefore move a
        // message into "today" or into another year, and that changes which format is chosen.
        when = getOffsetedDateTime(context, when);
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        boolean numeric = "1".equals(Cache.getInstance().getDateFormatSetting(context));
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;
        // Only one of these three branches applies. Another year shows year and date; another day
        // of this year shows the date only; the same day shows the time only. A message from 23:00
        // yesterday, read at 09:00, shows the date.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // fullFormat adds both date and time on top of the branch. The year still appears only
        // when the year differs.
        if (fullFormat) {
            formatFlags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
        if (numeric) {
            // FORMAT_NUMERIC_DATE is added on top of the other flags, so the parts chosen above
            // are kept and only the date's style changes.
            formatFlags |= DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    /**
     * A scheduled time: repeating messages (unit 1 day, 2 week, 3 month, 4 year) show only the
     * part of the date that repeats, one-off ones the full date and time.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat,
            int cycleUnit) {
        // The scheduled time is not moved by the date adjustment in these branches; only the
        // default branch goes through getOffsetedDateTime.
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM;
        switch (cycleUnit) {
            // Daily and weekly repeats show only the time, because the day changes on each run.
            case 1:
            case 2:
                return DateUtils.formatDateTime(context, when, flags);
            // Monthly and yearly repeats show the date without the year, plus the time.
            case 3:
            case 4:
                return DateUtils.formatDateTime(context, when, flags | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_YEAR);
            default:
                // Any other unit, such as 0, is a one-off and uses the normal formatting with
                // fullFormat passed on.
                return formatTimeStampString(context, when, fullFormat);
        }
    }

    /**
     * Uses the device's local time zone with a fixed pattern, so log lines sort by time. For
     * example a time might read "2000-01-02 03:04:05".
     */
    public static String formatDebugTime(long when) {
        Time t = new Time();
        t.set(when);
        return t.format("%Y-%m-%d %H:%M:%S");
    }

    /** Delivery state of an SMS for the message details; "" when it has none. */
    public static String getSmsMeaningStatus(Context context, int type, int status) {
        // A message stored in the failed box counts as failed whatever its status column says.
        if (type == Telephony.Sms.MESSAGE_TYPE_FAILED) {
            return context.getString(R.string.status_failed);
        }
        // Status checks go from highest to lowest. Telephony uses -1 for none, 0 for complete, 32
        // for pending and 64 for failed, so 64 or more is failed, 32..63 is pending, and 0..31 is
        // received.
        if (status == Telephony.Sms.STATUS_NONE) {
            return "";
        } else if (status >= Telephony.Sms.STATUS_FAILED) {
            return context.getString(R.string.status_failed);
        } else if (status >= Telephony.Sms.STATUS_PENDING) {
            return context.getString(R.string.status_pending);
        }
        return context.getString(R.string.status_received);
    }

    public static String getContactNameByAddress(Context context, String address) {
        // Returns the address itself when the contact has no name, so the result is empty only for
        // an empty address.
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        Contact contact = Contact.get(address, true);
        String name = contact.getName();
        return TextUtils.isEmpty(name) ? address : name;
    }

    public static Typeface getTypeface(Context context, String collection, String family) {
        // An empty family always gives the default face, whatever the collection is.
        if (TextUtils.isEmpty(family)) {
            return Typeface.DEFAULT;
        }
        // An empty collection or "system" means one of the built-in faces, chosen by name.
        if (TextUtils.isEmpty(collection) || "system".equals(collection)) {
            return getSystemTypeface(family);
        }
        ArrayList<Font> fonts = FontPackage.getFontListByPkg(context, collection);
        if (fonts != null) {
            // The family is matched against each font's value, and that same value is used as the
            // path to load. The file must exist; a load error is only logged and the search goes
            // on.
            for (Font font : fonts) {
                if (family.equals(font.getValue())) {
                    String path = font.getValue();
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        try {
                            return Typeface.createFromFile(path);
                        } catch (Exception e) {
                            Log.w(TAG, "cannot load font " + path);
                        }
                    }
                }
            }
        }
        // If the collection is missing, nothing matches, or loading fails, the family name is
        // tried as a built-in face, which falls back to DEFAULT.
        return getSystemTypeface(family);
    }

    private static Typeface getSystemTypeface(String family) {
        // Only the exact names "MONOSPACE", "SERIF" and "SANS_SERIF" are recognised; any other
        // name gives DEFAULT.
        if ("MONOSPACE".equals(family)) {
            return Typeface.MONOSPACE;
        } else if ("SERIF".equals(family)) {
            return Typeface.SERIF;
        } else if ("SANS_SERIF".equals(family)) {
            return Typeface.SANS_SERIF;
        }
        return Typeface.DEFAULT;
    }

    /**
     * Base* views: the android:text (and hint) of the XML is read again through the language
     * resources, so the in-app language is shown.
     */
    public static void resetTextViewText(Context context, AttributeSet attrs, int defStyle,
            TextView view) {
        // Nothing changes when the view was created in code (attrs null) or no language resources
        // are loaded. In both cases the text the framework already set from the XML stays.
        Resources res = attrs == null ? null : LanguageManager.getLangResources();
        if (res == null) {
            return;
        }
        // Text and hint are handled separately: an attribute given as a literal string or not
        // given at all is left as it is, and only resource references are replaced.
        CharSequence text = getLangText(res, attrs, "text");
        if (text != null) {
            view.setText(text);
        }
        CharSequence hint = getLangText(res, attrs, "hint");
        if (hint != null) {
            view.setHint(hint);
        }
    }

    public static void resetPreferenceText(Context context, AttributeSet attrs, int defStyle,
            Preference preference) {
        // This works the same way as resetTextViewText, but for a preference's title and summary.
        Resources res = attrs == null ? null : LanguageManager.getLangResources();
        if (res == null) {
            return;
        }
        CharSequence title = getLangText(res, attrs, "title");
        if (title != null) {
            preference.setTitle(title);
        }
        CharSequence summary = getLangText(res, attrs, "summary");
        if (summary != null) {
            preference.setSummary(summary);
        }
    }

    /** The text that the android:NAME resource of attrs has in res, or null. */
    private static CharSequence getLangText(Resources res, AttributeSet attrs, String name) {
        // A resource id is only found when the XML attribute is an @string reference in the
        // android namespace. A literal string or a missing attribute gives 0, and then null is
        // returned.
        int id = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (id != 0) {
            try {
                // The id comes from the app's own R class and is looked up in the language
                // resources. If those resources lack the id, a warning is logged and the caller
                // keeps the XML text.
                return res.getText(id);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "no " + name + " " + id);
            }
        }
        return null;
    }

    /**
     * Being a static final string constant, this is set before any method runs, even though it is
     * declared after its first use.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    // ---------------------------------------------------------------- uris and messages

    public static boolean isSmsUri(Uri uri) {
        return uri != null && "sms".equals(uri.getAuthority());
    }

    public static boolean isMmsUri(Uri uri) {
        return uri != null && "mms".equals(uri.getAuthority());
    }

    public static boolean isCaltelixMsgUri(Uri uri) {
        // Compares against the authority of the app's own message provider.
        return uri != null && CaltelixMsg.CONTENT_URI.getAuthority().equals(uri.getAuthority());
    }

    public static boolean isMsgUnread(Context context, Uri uri) {
        boolean unread = false;
        // The message is unread only when a row exists and its read column is 0. A missing message
        // or a null cursor gives false.
        Cursor c = SqliteWrapper.query(context, uri, new String[] { "read" }, null, null, null);
        if (c != null) {
            try {
                unread = c.moveToFirst() && c.getInt(0) == 0;
            } finally {
                c.close();
            }
        }
        return unread;
    }

    private static void markAsRead(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        // The "read=0" clause makes the update touch only unread rows, so marking a message that
        // is already read changes nothing in the message table.
        ContentValues values = new ContentValues(1);
        values.put("read", 1);
        SqliteWrapper.update(context, uri, values, "read=0", null);
        // The summary row is updated with the same values, so lists built from MessageSummary show
        // it as read too.
        updateSummary(context, uri, values);
    }

    /**
     * Every mark*AsReaded variant does the same thing. The URI itself decides the provider and,
     * through updateSummary, the summary type.
     */
    public static void markSmsAsReaded(Context context, Uri uri) {
        markAsRead(context, uri);
    }

    public static void markMmsAsReaded(Context context, Uri uri) {
        markAsRead(context, uri);
    }

    public static void markCaltelixMsgAsReaded(Context context, Uri uri) {
        markAsRead(context, uri);
    }

    public static boolean hasUnReadMsg(Context context) {
        boolean has = false;
        // Checks the thread summaries, not the messages themselves. Any thread row with read=0
        // makes the answer true.
        Cursor c = SqliteWrapper.query(context, ThreadSummary.CONTENT_URI,
                new String[] { "_id" }, "read=0", null, null);
        if (c != null) {
            try {
                has = c.getCount() > 0;
            } finally {
                c.close();
            }
        }
        return has;
    }

    /** The MMS notification is being retrieved (st = STATE_DOWNLOADING). */
    public static boolean isDownloading(Uri uri) {
        boolean downloading = false;
        Context context = MmsApp.getApplication();
        Cursor c = SqliteWrapper.query(context, uri, new String[] { "st" }, null, null, null);
        if (c != null) {
            try {
                // Bit 0x04 is cleared before comparing, so a stored st of 0x81 or 0x85 both count
                // as downloading. A missing row gives false. The application context is used
                // because the caller passes none.
                downloading = c.moveToFirst() && (c.getInt(0) & ~0x04) == 0x81;
            } finally {
                c.close();
            }
        }
        return downloading;
    }

    /**
     * The message row and its summary row both get the same locked value: 1 to lock, 0 to unlock.
     */
    public static void lockMessage(Activity activity, Uri uri, boolean lock) {
        ContentValues values = new ContentValues(1);
        values.put("locked", lock ? 1 : 0);
        SqliteWrapper.update(activity, uri, values, null, null);
        updateSummary(activity, uri, values);
    }

    private static void updateSummary(Context context, Uri msgUri, ContentValues values) {
        // A URI whose type MessageSummary does not know (-1) changes no summary row. Otherwise the
        // row is matched by type and by the URI's last segment as mid; for example .../sms/15
        // matches mid "15".
        int type = MessageSummary.getMsgType(msgUri);
        if (type != -1) {
            SqliteWrapper.update(context, MessageSummary.CONTENT_URI, values,
                    "type=? AND mid=?", new String[] { String.valueOf(type),
                            msgUri.getLastPathSegment() });
        }
    }

    public static long getOrCreateThreadId(Context context, String address) {
        // Uses the platform's thread table, so a thread that does not exist is created on the
        // first call.
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }

    public static long getOrCreateThreadId(Context context, String[] addresses) {
        // Empty entries are skipped and addresses are trimmed. The set then drops duplicates, so
        // {" 123", "123", ""} becomes one recipient "123".
        Set<String> recipients = new HashSet<String>();
        for (String address : addresses) {
            if (!TextUtils.isEmpty(address)) {
                recipients.add(address.trim());
            }
        }
        return Telephony.Threads.getOrCreateThreadId(context, recipients);
    }

    /** Summary rows without the assistant's messages (type 4). */
    public static int getMessageSummaryCountBesidesCaltelixAssistant(Context context) {
        // Type 4 rows are excluded; all others are counted.
        return countMessageSummary(context, "type != 4");
    }

    /** The MMS summary rows (type 2), which the MMS backup writes. */
    public static int getMmsCount(Context context) {
        return countMessageSummary(context, "type=2");
    }

    /**
     * The count comes from the number of rows the cursor returns. A null cursor counts as 0.
     */
    private static int countMessageSummary(Context context, String where) {
        int count = 0;
        Cursor c = SqliteWrapper.query(context, MessageSummary.CONTENT_URI,
                new String[] { "_id" }, where, null, null);
        if (c != null) {
            try {
                count = c.getCount();
            } finally {
                c.close();
            }
        }
        return count;
    }

    /**
     * Dates of the SMS already on the phone, for a restore: 1 means "check the address before
     * skipping an item of this date".
     */
    public static HashMap<String, Integer> getCurrentMsgDate(Context context) {
        // Keys are the dates in milliseconds, written as strings. Two SMS with the same date give
        // a single key, and every value is 1.
        HashMap<String, Integer> dates = new HashMap<String, Integer>();
        Cursor c = SqliteWrapper.query(context, Telephony.Sms.CONTENT_URI,
                new String[] { "date" }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    dates.put(String.valueOf(c.getLong(0)), 1);
                }
            } finally {
                c.close();
            }
        }
        return dates;
    }

    public static boolean hasSmsContainThisItem(Context context, String address, String date) {
        boolean has = false;
        // The date is passed as a string argument and compared with the stored date. The caller
        // must use the same millisecond form that getCurrentMsgDate produces.
        Cursor c = SqliteWrapper.query(context, Telephony.Sms.CONTENT_URI,
                new String[] { "_id" }, "address=? AND date=?", new String[] {
                        address, date }, null);
        if (c != null) {
            try {
                has = c.getCount() > 0;
            } finally {
                c.close();
            }
        }
        return has;
    }

    public static ArrayList<PackageInfo> getPackagesInfo(Context context, Intent intent) {
        // Several activities of one package give one entry. The HashSet keeps the first one met,
        // in the order the query returned them.
        ArrayList<PackageInfo> result = new ArrayList<PackageInfo>();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        HashSet<String> seen = new HashSet<String>();
        for (ResolveInfo info : list) {
            String pkg = info.activityInfo.packageName;
            if (seen.add(pkg)) {
                int versionCode = 0;
                try {
                    // If the package disappears between the query and this call, it is still
                    // listed, with version 0.
                    versionCode = pm.getPackageInfo(pkg, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "package gone: " + pkg);
                }
                result.add(new PackageInfo(pkg, versionCode));
            }
        }
        return result;
    }

    public static PduBody getPduBody(Context context, Uri msg) throws MmsException {
        // Loads the stored PDU from the MMS provider. Only multimedia PDUs, such as retrieved or
        // sent messages, have a body; any other type is reported as an MmsException.
        PduPersister p = PduPersister.getPduPersister(context);
        GenericPdu pdu = p.load(msg);
        if (pdu instanceof MultimediaMessagePdu) {
            return ((MultimediaMessagePdu) pdu).getBody();
        }
        throw new MmsException("Unsupported message type: " + pdu.getMessageType());
    }

    public static Bitmap createThumbnailBitmap(Context context, Uri uri, int thumbnailSize) {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size and decodes no pixels. The stream has then
            // been read, so a new stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            int sampleSize = 1;
            // The sample size doubles until both sides fit within thumbnailSize. For a 2000x1500
            // image and a limit of 480, it goes 1, 2, 4, 8 (2000/4 = 500 is still over 480), and
            // the decode gives about 250x187.
            while (outWidth / sampleSize > thumbnailSize || outHeight / sampleSize > thumbnailSize) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            input = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            Log.e(TAG, "thumbnail of " + uri + " failed: " + e);
            return null;
        } finally {
            // Closes the second stream. The first one was already closed explicitly before input
            // was reassigned.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sending MMS read reports needs the carrier's MMS centre, which the app has no sender for;
     * the caller's work goes on at once.
     */
    public static void handleReadReport(Context context, Uri msgUri, int status,
            Runnable callback) {
        // The callback runs at once, on the caller's thread, and before this method returns. A
        // null callback does nothing.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Same as the URI form, but for a whole thread.
     */
    public static void handleReadReport(Context context, long threadId, int status,
            Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    // ---------------------------------------------------------------- screens

    public static void showMainView(Activity activity) {
        // CLEAR_TOP returns to an existing conversation list and finishes the screens above it,
        // instead of stacking a new list.
        Intent intent = new Intent(activity, ConversationList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void startSearch(Activity activity) {
        activity.startSearch(null, false, null, false);
    }

    /**
     * Starting an activity from a non-Activity context, such as a service or the application,
     * requires FLAG_ACTIVITY_NEW_TASK. Every helper below starts its screens through here.
     */
    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openThread(Context context, ConversationListItemData header) {
        // A null header does nothing.
        if (header != null) {
            openThread(context, header.getThreadSummaryId());
        }
    }

    /** The assistant's thread opens its own screen; every other thread the composer. */
    public static void openThread(Context context, long threadSummaryId) {
        // The screen is chosen by isAssistantThread, which queries the summary table, so this call
        // reads from the database on the caller's thread.
        Intent intent = createThreadIntent(context, threadSummaryId);
        startActivity(context, intent);
    }

    public static void openThreadByPopup(Context context, long threadSummaryId,
            boolean exitOnSent) {
        Intent intent = createThreadIntent(context, threadSummaryId);
        // The popup extras let ComposerActivity close after sending and know it was opened from
        // the popup.
        intent.putExtra(EXTRA_EXIT_ON_SENT, exitOnSent);
        intent.putExtra(EXTRA_IS_FROM_POPUP, true);
        startActivity(context, intent);
    }

    private static Intent createThreadIntent(Context context, long threadSummaryId) {
        Intent intent;
        // Both screens get the same thread id extra.
        if (isAssistantThread(context, threadSummaryId)) {
            intent = new Intent(context, CaltelixPluginThreadActivity.class);
        } else {
            intent = new Intent(context, ComposerActivity.class);
        }
        intent.putExtra(EXTRA_THREAD_ID, threadSummaryId);
        return intent;
    }

    private static boolean isAssistantThread(Context context, long threadSummaryId) {
        boolean assistant = false;
        // Only the newest summary row of the thread (date DESC) decides. If its type is 4 the
        // assistant screen opens; a thread with no rows opens the composer.
        Cursor c = SqliteWrapper.query(context, MessageSummary.CONTENT_URI,
                new String[] { "type" }, "thread_id=?",
                new String[] { String.valueOf(threadSummaryId) }, "date DESC");
        if (c != null) {
            try {
                assistant = c.moveToFirst() && c.getInt(0) == 4;
            } finally {
                c.close();
            }
        }
        return assistant;
    }

    /** The composer with recipients (';'-separated) and text filled in. */
    public static void editSms(Context context, String recipients, String body) {
        // The recipients string is passed as it is, so callers must already use the ';' separator.
        // For example sendMessage turns {"111", "222"} into "111;222".
        Intent intent = new Intent(context, ComposerActivity.class);
        intent.putExtra(EXTRA_ADDRESS, recipients);
        intent.putExtra(EXTRA_SMS_BODY, body);
        startActivity(context, intent);
    }

    public static void editDraft(Context context, Uri draftUri) {
        Intent intent = new Intent(context, ComposerActivity.class);
        // The draft is identified by the intent data, not by an extra.
        intent.setData(draftUri);
        startActivity(context, intent);
    }

    public static void replyMessage(Context context, String address) {
        // Opens the composer with no body.
        editSms(context, address, null);
    }

    public static void sendMessage(Context context, String[] numbers, String body) {
        // A null numbers array would fail inside TextUtils.join.
        editSms(context, TextUtils.join(";", numbers), body);
    }

    public static void forwardSms(Context context, String body) {
        // The composer gets the text with the forward flag and no recipients, so the user picks
        // them.
        Intent intent = new Intent(context, ComposerActivity.class);
        intent.putExtra(EXTRA_FORWARD, true);
        intent.putExtra(EXTRA_SMS_BODY, body);
        startActivity(context, intent);
    }

    public static void forwardSms(Context context, Uri msgUri) {
        forwardSms(context, msgUri, false, false);
    }

    /** Forwards the text of the SMS at msgUri; from the popup the composer closes once sent. */
    public static void forwardSms(Context context, Uri msgUri, boolean exitOnSent,
            boolean fromPopup) {
        // If the message cannot be read, body stays null and the composer still opens with an
        // empty forward.
        String body = null;
        Cursor c = SqliteWrapper.query(context, msgUri, new String[] { "body" }, null, null,
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    body = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        Intent intent = new Intent(context, ComposerActivity.class);
        intent.putExtra(EXTRA_FORWARD, true);
        intent.putExtra(EXTRA_SMS_BODY, body);
        intent.putExtra(EXTRA_EXIT_ON_SENT, exitOnSent);
        intent.putExtra(EXTRA_IS_FROM_POPUP, fromPopup);
        startActivity(context, intent);
    }

    public static void forwardMms(Context context, Uri msgUri) {
        // Only the URI is passed; the composer loads the MMS itself.
        Intent intent = new Intent(context, ComposerActivity.class);
        intent.putExtra(EXTRA_FORWARD, true);
        intent.putExtra(EXTRA_MSG_URI, msgUri);
        startActivity(context, intent);
    }

    /** Forwards the text parts of an MMS body with its subject. */
    public static void forwardMms(Context context, PduBody body, String subject) {
        StringBuilder text = new StringBuilder();
        if (body != null) {
            // Only text/plain parts are kept, joined with newlines. A body with two text parts and
            // an image gives "first\nsecond". Content type and data are turned into strings with
            // the platform's default charset.
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                String type = new String(part.getContentType());
                if ("text/plain".equalsIgnoreCase(type) && part.getData() != null) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(new String(part.getData()));
                }
            }
        }
        Intent intent = new Intent(context, ComposerActivity.class);
        intent.putExtra(EXTRA_FORWARD, true);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_SMS_BODY, text.toString());
        startActivity(context, intent);
    }

    /** Sends a failed SMS again as it is: the stored message goes back to the outbox and out. */
    public static void resendSms(Context context, Uri msgUri) {
        String address = null;
        String body = null;
        long threadId = 0;
        // Address, body and thread id all come from the stored message. A missing row leaves
        // address and body null, and then nothing is sent.
        Cursor c = SqliteWrapper.query(context, msgUri, new String[] { "address", "body",
                "thread_id" }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    address = c.getString(0);
                    body = c.getString(1);
                    threadId = c.getLong(2);
                }
            } finally {
                c.close();
            }
        }
        if (address == null || body == null) {
            return;
        }
        // The resend follows the current delivery-report setting, not the setting that applied
        // when the message was first sent.
        boolean deliveryReport = getPrefs(context).getBoolean("pref_key_sms_delivery_reports",
                false);
        try {
            // Passing the existing msgUri makes the sender reuse the stored message instead of
            // creating a new one. A failure is only logged; the user is not told.
            new SmsSingleRecipientSender(context, address, body, threadId, deliveryReport, msgUri)
                    .sendMessage(0);
        } catch (MmsException e) {
            Log.e(TAG, "resend of " + msgUri + " failed: " + e);
        }
    }

    public static void viewSms(Context context, Uri msgUri, long labelId) {
        // The label id goes with the intent so the view screen knows which folder the message was
        // opened from.
        Intent intent = new Intent(context, ViewSmsActivity.class);
        intent.setData(msgUri);
        intent.putExtra("com.caltelix.msg.LABEL_ID", labelId);
        startActivity(context, intent);
    }

    public static void viewMms(Context context, Uri msgUri) {
        Intent intent = new Intent(context, ViewMmsActivity.class);
        intent.setData(msgUri);
        startActivity(context, intent);
    }

    /**
     * Opens the full MMS view for the message; the slideshow argument is not passed on.
     */
    public static void viewMmsMessageAttachment(Context context, Uri msgUri, Object slideshow) {
        viewMms(context, msgUri);
    }

    /** Assistant notices (update, language, theme, download) open their own dialog screen. */
    public static void viewMsg(Context context, long messageId, String mimeType) {
        // The mime type tells the dialog screen which kind of notice it is showing, and message_id
        // tells it which one.
        Intent intent = new Intent(context, MrBeanUpgradeMsgActivity.class);
        intent.setType(mimeType);
        intent.putExtra("message_id", messageId);
        startActivity(context, intent);
    }

    /**
     * Unread messages: in conversation mode the main list switches to its unread threads, in
     * folder mode the unread messages of every folder are listed.
     */
    public static void toUnreadMsgList(Context context) {
        Intent intent;
        if (isConversationMode(context)) {
            intent = new Intent(context, ConversationList.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing list to the front and delivers the
            // intent to it instead of creating a second list.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(context, LabelMessageListActivity.class);
        }
        // Both screens get the same unread-mode extra.
        intent.putExtra(LabelMessageListActivity.EXTRA_UNREAD_MODE, true);
        startActivity(context, intent);
    }

    public static void toScheduleMessage(Context context) {
        // With no scheduled messages, an empty-state screen opens instead of an empty list.
        if (ScheduleUtils.hasScheduleMessage(context)) {
            ScheduleUtils.toScheduleMessagesList(context, 1);
        } else {
            startActivity(context, new Intent(context, NoScheduleMessageActivity.class));
        }
    }

    public static void launchAdsList(Context context) {
        startActivity(context, new Intent(context, EasyRecommendsActivity.class));
    }

    public static void call(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // ACTION_CALL dials at once, without the dialer's confirmation. A device with no app for
        // it only logs a warning.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no dialer");
        }
    }

    public static void dialRecipient(Context context, ContactList contacts) {
        // Dials only when the thread has exactly one contact; group threads do nothing.
        if (contacts != null && contacts.size() == 1) {
            call(context, contacts.get(0).getNumber());
        }
    }

    public static void viewContact(Context context, Contact contact) {
        // Opens the contact's own URI in the system contacts app.
        Intent intent = new Intent(Intent.ACTION_VIEW, contact.getUri());
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no contacts app");
        }
    }

    public static void addContact(Context context, Contact contact) {
        // INSERT_OR_EDIT lets the user add the number to a new contact or to an existing one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getNumber());
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no contacts app");
        }
    }

    public static void copyToClipboard(Context context, String text) {
        // Replaces the current clipboard content with the plain text.
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
    }

    public static void shareTextMessage(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The chooser lists every app that accepts plain text, under the app's share title.
            startActivity(context, Intent.createChooser(intent,
                    context.getString(R.string.share_message)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing to share with");
        }
    }

    /** A calendar event with the message text as its title. */
    public static void addToPlan(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // The generic event mime type and the title, description and beginTime extras are what
        // calendar apps read. The event starts now, and the message text is used as both title and
        // description.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", text);
        intent.putExtra("description", text);
        intent.putExtra("beginTime", System.currentTimeMillis());
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_calendar_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void initPersonList(final Context context) {
        // Runs off the caller's thread because building the person list reads all contacts. The
        // section list is built only after the person list has been filled.
        CommonLib.runInNewThread(new Runnable() {
            public void run() {
                Cache.getInstance().setPersonArrayList(context);
                Cache.getInstance().setPersonSectionList();
            }
        });
    }

    // ---------------------------------------------------------------- dialogs

    /** Keeps an AlertDialog open after a button click (dismiss false) or lets it close. */
    public static void wantDialogDismiss(DialogInterface dialog, boolean dismiss) {
        try {
            // Walks up from the dialog's runtime class to android.app.Dialog, which declares the
            // private mShowing field. If the object is not a Dialog, clazz ends as null and
            // nothing is done.
            Class<?> clazz = dialog.getClass();
            while (clazz != null && clazz != Dialog.class) {
                clazz = clazz.getSuperclass();
            }
            if (clazz != null) {
                Field field = clazz.getDeclaredField("mShowing");
                field.setAccessible(true);
                // With mShowing set to false, Dialog.dismiss treats the dialog as already hidden,
                // so the automatic dismiss after a button click leaves it on screen. Setting it
                // back to true lets the next dismiss close it. Any reflection failure is only
                // logged.
                field.set(dialog, dismiss);
            }
        } catch (Exception e) {
            Log.w(TAG, "wantDialogDismiss: " + e);
        }
    }

    public static void confirmDelMsgDialog(final Activity activity, final Uri msgUri,
            boolean locked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Locked messages get a stronger title and message; deleting works the same way either
        // way.
        builder.setTitle(locked ? R.string.confirm_dialog_locked_title
                : R.string.confirm_dialog_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(locked ? R.string.confirm_delete_locked_message
                : R.string.confirm_delete_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On the single-message screens, the activity finishes after deleting because its
                // message no longer exists. A list screen stays open.
                deleteMessage(activity, msgUri);
                if (activity instanceof ViewSmsActivity || activity instanceof ViewMmsActivity) {
                    activity.finish();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /** Deletes a message and its summary row. */
    private static void deleteMessage(Context context, Uri msgUri) {
        // The message is deleted from its provider first, then its summary row is removed, so
        // lists built on MessageSummary drop it as well.
        SqliteWrapper.delete(context, msgUri, null, null);
        MessageSummary.delete(context, msgUri);
    }

    public static void showMoveToFolderDialog(final Activity activity, final Uri msgUri) {
        final long currentLabel = Label.getLabelId(activity, msgUri);
        final ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String> names = new ArrayList<String>();
        // The list excludes labels of type 1 and the label the message is in now, so the user can
        // only pick another folder.
        Cursor c = SqliteWrapper.query(activity, Label.CONTENT_URI, new String[] { "_id", "name" },
                "type != 1 AND _id != ?", new String[] { String.valueOf(currentLabel) }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                    names.add(c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.move_to_folder_title);
        // With no other folder, the dialog shows a message with a single button and does nothing
        // more.
        if (names.isEmpty()) {
            builder.setMessage(R.string.no_folder_to_move);
            builder.setPositiveButton(android.R.string.yes, null);
        } else {
            builder.setItems(names.toArray(new String[names.size()]),
                    new DialogInterface.OnClickListener() {
                        // which is an index into names, and the ids list was filled in the same
                        // order, so ids.get(which) is the chosen label.
                        public void onClick(DialogInterface dialog, int which) {
                            ContentValues values = new ContentValues(1);
                            values.put("label_id", ids.get(which));
                            // The new label is written to the message's summary row through
                            // updateSummary; the message's own row is not updated here.
                            updateSummary(activity, msgUri, values);
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Asks for a name and saves the edited custom look (type 1 list, 2 bubble, 3 message) as the
     * current one; either way the editing screen closes, unless the user cancels.
     */
    public static void showSaveConfigDialog(final Activity activity, final int type,
            final CustomConfig config) {
        final EditText nameView = new EditText(activity);
        nameView.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.custom_save_message_tip);
        builder.setView(nameView);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String name = nameView.getText().toString().trim();
                // An empty or blank name keeps the dialog open. wantDialogDismiss(false) stops the
                // button's automatic dismiss, and a toast asks for a name.
                if (name.length() == 0) {
                    wantDialogDismiss(dialog, false);
                    Toast.makeText(activity, R.string.custom_put_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag must be set back to true before going on, or an earlier blank attempt
                // would leave the dialog unable to close.
                wantDialogDismiss(dialog, true);
                if (CustomUIManager.isNameExist(name, type)) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.custom_hava_esit_name_rewrite_or_continnue)
                            .setPositiveButton(R.string.custom_over_write,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            // Overwriting deletes the existing file first, then
                                            // saves under the same name and makes it current.
                                            CustomUIManager.deleteConfigFile(name, type);
                                            CustomUIManager.saveAndUseConfig(name, type, config);
                                            activity.finish();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    CustomUIManager.saveAndUseConfig(name, type, config);
                    // A new name is saved and used straight away, and the editor closes.
                    activity.finish();
                }
            }
        });
        builder.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Discard closes the editor without saving anything.
                wantDialogDismiss(dialog, true);
                activity.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog, after resetting the flag a blank attempt may have
                // set, and the editor stays open.
                wantDialogDismiss(dialog, true);
            }
        });
        builder.show();
    }

    public static void showRatingDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Rated is recorded before the store page opens, so it stays recorded even
                        // if the page cannot be shown.
                        PreferenceHelper.putHasRated(context, "com.caltelix.msg.HAS_RATED", true);
                        CommonLib.startViewAppDetail(context, context.getPackageName());
                    }
                })
                .setNegativeButton(R.string.rating_later, null).show();
    }

    public static void showTimingRatingDialog(Context context) {
        // Shows the same dialog as showRatingDialog at once; this method applies no timing of its
        // own.
        showRatingDialog(context);
    }

    /** After an update, shows once what is new in this version. */
    public static void showUpdatedVersionSummary(Activity activity) {
        int buildId = CommonLib.getBuildId(activity);
        SharedPreferences sp = getPrefs(activity);
        // A missing key reads as -1, which marks a first launch.
        int last = sp.getInt(KEY_LAST_VERSION, -1);
        // The current build is stored before the check, so each version shows the dialog only
        // once. A stored 10 with build 12 shows it and stores 12; the next launch compares 12 with
        // 12 and shows nothing.
        sp.edit().putInt(KEY_LAST_VERSION, buildId).commit();
        // A first install (-1) shows nothing, and neither does a downgrade or the same build.
        if (last != -1 && last < buildId) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_version_summary_title)
                    .setMessage(R.string.update_version_summary_content)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public static void showFirstIntoBackupDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sms_backup)
                .setMessage(R.string.sms_auto_backup_dialog_message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showLogUploadDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.upload)
                .setMessage(R.string.dlg_body_log_upload)
                .setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The upload runs in XmppClientService, so the dialog closes straight
                        // away.
                        XmppClientService.startUploadLog(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ---------------------------------------------------------------- cloud

    public static void saveUserFeedback(Context context, String content, String email) {
        // The feedback is only stored locally here; caltelixCloudUploadFeedBack starts the service
        // that sends what has been stored.
        Feedback fb = new Feedback();
        fb.setContent(content);
        fb.setEmail(email);
        LocalStorage.getInstance().saveUserFeedbackMsg(fb);
    }

    public static void caltelixCloudUploadFeedBack(Context context) {
        XmppClientService.startUploadFeedback(context);
    }

    public static void downloadCaltelixReleaseNewVersion(Context context, CaltelixRelease release) {
        // Both release types share the same download path, with no title.
        downloadCaltelixNewThing(context, release.getPackageName(), null, release.getUrl());
    }

    public static void downloadLanguageNewVersion(Context context, LanguageRelease release) {
        downloadCaltelixNewThing(context, release.getPackageName(), null, release.getUrl());
    }

    /**
     * Downloads an APK into CALTELIX_MSG_DIR/download with the progress notification; the
     * notification installs it when the download ends.
     */
    public static void downloadCaltelixNewThing(Context context, String packageName,
            String title, String url) {
        // An empty URL does nothing, and no notification service is started.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File dir = new File(CALTELIX_MSG_DIR, "download");
        // The folder is created if needed. If mkdirs fails, nothing is reported here.
        dir.mkdirs();
        // The file is named after the package, for example pkg.name becomes download/pkg.name.apk,
        // so a later download of the same package uses the same path. Without a package name the
        // file is download.apk.
        String name = TextUtils.isEmpty(packageName) ? "download" : packageName;
        // The notification service is started before the task runs, so it can show the progress of
        // the task added to the "update" group.
        XNotificationService.start(context);
        HttpGetTask task = new HttpGetTask(context, url,
                new File(dir, name + ".apk").getAbsolutePath());
        task.addTo("update");
        // The task runs on the core executor, so this method returns at once.
        Core.getInstance().exec(task);
    }

    public static void sendSelectedCount(String event, Context context) {
        // Reports the event to the Umeng analytics library.
        com.umeng.analytics.MobclickAgent.onEvent(context, event);
    }

    // ---------------------------------------------------------------- views

    public static void addEmptyHeaderView(ListView listView) {
        // A 1dp header that cannot be selected. Adding it with isSelectable false keeps it from
        // taking clicks or focus.
        View header = new View(listView.getContext());
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                CommonLib.getPixByDip(1)));
        listView.addHeaderView(header, null, false);
    }

    /**
     * A non-selectable footer, made once per list, of no height; the lists give it the height of
     * their delete footer while that one covers the last rows.
     */
    public static TextView addEmptyFooterView(ListView listView, TextView footer) {
        // An existing footer is returned as it is, so calling this again for the same list does
        // not add a second footer.
        if (footer == null) {
            footer = new TextView(listView.getContext());
            footer.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            footer.setHeight(0);
            listView.addFooterView(footer, null, false);
        }
        return footer;
    }

    public static View getTitleDivider(Context context) {
        ImageView divider = new ImageView(context);
        divider.setImageDrawable(getThemeDrawable(context, R.drawable.title_menu_divider_df));
        return divider;
    }

    private static android.graphics.drawable.Drawable getThemeDrawable(Context context, int id) {
        // The theme package's resources are tried first; without a loaded theme, the app's own
        // resources are used, with the same drawable id.
        Resources res = PackageResources.getInstance();
        if (res == null) {
            res = context.getResources();
        }
        return res.getDrawable(id);
    }

    private static ImageView createTitleMenu(Context context, int drawableId,
            View.OnClickListener listener) {
        // Every title button is built here: themed icon, centred, themed background, clickable. A
        // null listener leaves the view clickable with no action.
        ImageView view = new ImageView(context);
        view.setImageDrawable(getThemeDrawable(context, drawableId));
        view.setScaleType(ImageView.ScaleType.CENTER);
        ThemeManager.applyTilteMenuBackground(view);
        view.setClickable(true);
        view.setOnClickListener(listener);
        return view;
    }

    /** A title button that writes a new message, unless the caller gives its own action. */
    public static View getTitleMenuNew(final Context context, View.OnClickListener listener) {
        if (listener == null) {
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // The composer opens with no thread, recipients or text.
                    startActivity(context, new Intent(context, ComposerActivity.class));
                }
            };
        }
        return createTitleMenu(context, R.drawable.title_menu_new_df, listener);
    }

    public static View getTitleMenuSearch(final Context context, View.OnClickListener listener) {
        if (listener == null) {
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Searching needs an Activity, so with any other context the button does
                    // nothing.
                    if (context instanceof Activity) {
                        startSearch((Activity) context);
                    }
                }
            };
        }
        return createTitleMenu(context, R.drawable.title_menu_search_df, listener);
    }

    /** An empty title slot that keeps the title centred. */
    public static View getTitleMenuEmpty(Activity activity) {
        View view = createTitleMenu(activity, R.drawable.title_menu_new_df, null);
        // INVISIBLE, unlike GONE, keeps the view's space in the layout, so it balances a button on
        // the other side of the title.
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    public static View getTitleMenuCall(final Activity activity, final ContactList contacts,
            View.OnClickListener listener) {
        if (listener == null) {
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses dialRecipient, so the button dials only when the thread has exactly one
                    // contact.
                    dialRecipient(activity, contacts);
                }
            };
        }
        return createTitleMenu(activity, R.drawable.title_menu_call_df, listener);
    }

    /** The custom-look editors show the title buttons without actions. */
    public static View getTitleMenuNewForCustom(Activity activity) {
        return createTitleMenu(activity, R.drawable.title_menu_new_df, null);
    }

    public static View getTitleMenuSearchForCustom(Activity activity) {
        return createTitleMenu(activity, R.drawable.title_menu_search_df, null);
    }

    public static View getTitleCustomConMenuCall(Activity activity) {
        return createTitleMenu(activity, R.drawable.title_menu_call_df, null);
    }

    /** The recommended-apps button of the title bar. */
    public static View getRecommendImgView(final Context context, View.OnClickListener listener) {
        if (listener == null) {
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    launchAdsList(context);
                }
            };
        }
        // The default action opens the recommended-apps list.
        return createTitleMenu(context, R.drawable.recommend_app_default, listener);
    }

    public static ImageView getAvatarView(Activity activity, ContactList contacts) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image comes from the theme and the thread's contacts.
        ThemeManager.applyContactImage(view, contacts);
        return view;
    }

    public static ImageView getCustomConAvatarView(Activity activity) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Shows the theme's default contact image, since the editors have no real contact.
        ThemeManager.applyDefaultContactImage(view);
        return view;
    }

    /** Avatar size of a custom look: 0 small (40dp), 1 normal (56dp), 2 none. */
    public static RelativeLayout.LayoutParams getAvatarLayoutParams(int size, ImageView view) {
        int px;
        // Any value other than 0 and 2 gives the normal 56dp size; for example 1 or 7 both give
        // 56dp. Size 2 gives 0px, which hides the avatar.
        switch (size) {
            case 0:
                px = CommonLib.getPixByDip(40);
                break;
            case 2:
                px = 0;
                break;
            default:
                px = CommonLib.getPixByDip(56);
                break;
        }
        RelativeLayout.LayoutParams params;
        // Copying existing RelativeLayout params keeps the view's layout rules, such as its
        // alignment, and only the size changes. A view with no params or other params gets new
        // ones with no rules.
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            params = new RelativeLayout.LayoutParams(
                    (RelativeLayout.LayoutParams) view.getLayoutParams());
        } else {
            params = new RelativeLayout.LayoutParams(px, px);
        }
        params.width = px;
        params.height = px;
        return params;
    }
}
