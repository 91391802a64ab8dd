package com.caltelix.msg.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * A notification sound that can be previewed: open a sound URI, then play and stop it. Backed by a
 * MediaPlayer on the notification stream. Each getInstance call gives a new player, so a caller
 * that previews one sound after another stops the previous instance itself (see RingtoneList).
 */
public class Ringtone {
	private static final String TAG = "Ringtone";

	private Context mContext;
	private MediaPlayer mPlayer;
	private Uri mUri;

	private Ringtone(Context context) {
		mContext = context;
	}

	public static Ringtone getInstance(Context context) {
		return new Ringtone(context);
	}

	/**
	 * Prepares the sound at uri for playing; a sound that cannot be read throws, and the previous
	 * sound, if any, is released first.
	 */
	public void open(Uri uri) throws IOException {
		// One player per instance: reopening frees the old player even when the new sound then
		// fails to open.
		release();
		// Set before the open can fail, so after a failure it names the failed uri while mPlayer
		// is null.
		mUri = uri;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mContext, uri);
			// The stream type must be set before prepare for MediaPlayer to apply it.
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.prepare();
		} catch (IOException e) {
			player.release();
			throw e;
		} catch (RuntimeException e) {
			player.release();
			throw new IOException("cannot open " + uri + ": " + e);
		}
		// Stored only once prepared, so play never starts a half-opened player.
		mPlayer = player;
	}

	public void play() {
		if (mPlayer == null) {
			Log.w(TAG, "play without an opened sound");
			return;
		}
		mPlayer.start();
	}

	/**
	 * Stops the sound and frees the player; a later play needs another open.
	 */
	public void stop() {
		if (mPlayer != null) {
			Log.d(TAG, "stop " + mUri);
			mPlayer.stop();
		}
		release();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
