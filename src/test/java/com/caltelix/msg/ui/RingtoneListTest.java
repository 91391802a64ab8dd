/*
 * Checks the notification sound picker's preview. Robolectric's media player is given media info
 * for the default notification sound, every player the screen creates is recorded, and the first
 * system sound is tapped. The player must be started after 300 ms of looper time and must have
 * reached END once the activity pauses.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/** The notification-sound picker: tapping a sound previews it, leaving the screen stops it. */
@RunWith(AppTestRunner.class)
public class RingtoneListTest {

	@Test
	public void previewPlaysAndStops() {
		Context context = RuntimeEnvironment.getApplication();
		// ShadowMediaPlayer needs media info for a data source before that source can be prepared;
		// this one lasts 2000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		final ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The listener collects each shadow as players are made, so the test can count how many
		// the tap created and read their states.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		ActivityController<RingtoneList> controller = Robolectric.buildActivity(RingtoneList.class).setup();

		// Row 0 of the system sounds is the default notification sound.
		ListView list = (ListView) controller.get().findViewById(R.id.system_ringtone_list);
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(0, null, list);
		list.performItemClick(row, 0, adapter.getItemId(0));
		// Advances the main looper 300 ms so that any delayed prepare or start has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Pausing the activity is leaving the screen; the player must then be in END, the state a
		// released player reaches.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
