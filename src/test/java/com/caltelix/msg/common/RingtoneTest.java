/*
 * Checks that Ringtone.open passes on an IOException when the media player cannot read a sound.
 * Robolectric's ShadowMediaPlayer is set up to make that data source fail.
 */
package com.caltelix.msg.common;

import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.caltelix.msg.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(AppTestRunner.class)
public class RingtoneTest {

	/** A sound that cannot be read fails in open, so the list shows no preview for it. */
	@Test
	public void unreadableSoundFailsToOpen() {
		Context context = RuntimeEnvironment.getApplication();
		Uri sound = Uri.parse("content://media/external/audio/media/99");
		// The exception is tied to this exact context and uri, so it fires only if open sets the
		// same data source on its player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, sound),
				new IOException("no such file"));
		try {
			Ringtone.getInstance(context).open(sound);
			fail("open of an unreadable sound must throw");
		} catch (IOException expected) {
		}
	}
}
