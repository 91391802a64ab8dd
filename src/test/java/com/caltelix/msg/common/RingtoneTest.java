package com.caltelix.msg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.caltelix.msg.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class RingtoneTest {

	/** The ringtone list's preview: open a sound, play it, stop it. */
	@Test
	public void previewPlaysAndStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		final ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});

		Ringtone ringtone = Ringtone.getInstance(context);
		ringtone.open(sound);
		ringtone.play();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		ringtone.stop();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** A sound that cannot be read fails in open, so the list shows no preview for it. */
	@Test
	public void unreadableSoundFailsToOpen() {
		Context context = RuntimeEnvironment.getApplication();
		Uri sound = Uri.parse("content://media/external/audio/media/99");
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, sound),
				new IOException("no such file"));
		try {
			Ringtone.getInstance(context).open(sound);
			fail("open of an unreadable sound must throw");
		} catch (IOException expected) {
		}
	}
}
