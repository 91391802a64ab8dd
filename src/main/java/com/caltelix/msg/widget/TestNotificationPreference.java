package com.caltelix.msg.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

/**
 * "Test notification": asks first, then posts a notification with the sound, vibration and LED
 * that the notification settings hold, so the user sees and hears what a new message gives.
 */
public class TestNotificationPreference extends DialogPreference {
	/** Its own notification id, so the test never replaces a real message notification. */
	static final int NOTIFICATION_ID = 0x7e57;

	public TestNotificationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only the dialog's positive button posts the test.
		if (positiveResult) {
			postTestNotification();
		}
	}

	void postTestNotification() {
		Context context = getContext();
		// Auto-cancel clears the notification when it is tapped.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.stat_notify)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.test_notification))
				.setAutoCancel(true);
		// The same settings a new message's notification reads (no contact: the global ones).
		Uri ringtone = PreferenceHelper.getRingtoneUri(context, null, null);
		// Without a ringtone the test is silent; no default sound is added.
		if (ringtone != null) {
			builder.setSound(ringtone);
		}
		if (PreferenceHelper.needVibrating(context, null)) {
			// Only the vibrate default is set, so the sound and lights set here are not replaced
			// by system defaults.
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		if (PreferenceHelper.isOpenLED(context, null)) {
			builder.setLights(PreferenceHelper.getLEDColor(context, null),
					PreferenceHelper.getLEDOnMS(context, null), PreferenceHelper.getLEDOffMS(context, null));
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reposting under the same id replaces the previous test notification instead of adding
		// another.
		nm.notify(NOTIFICATION_ID, builder.getNotification());
	}
}
