package com.caltelix.msg.widget;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;

import com.caltelix.msg.R;
import com.caltelix.msg.util.Font;
import com.caltelix.msg.util.FontPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * "Scan fonts": a click looks for font files (.ttf, .otf) on the external storage and saves them as
 * the font package "sdcard" (name = file name, value = its path), which the custom-look font
 * spinners then offer. The summary tells how many were found.
 */
public class ScanFontPreference extends Preference {

	static final String PACKAGE_NAME = "sdcard";
	/** Folders deeper than this under the storage root are not searched. */
	private static final int MAX_DEPTH = 4;

	/**
	 * The Handler is bound to the thread that creates the preference, so the result posted from
	 * the scan thread updates the summary there.
	 */
	private Handler mHandler = new Handler();
	private boolean mScanning;

	public ScanFontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		// A click while a scan is running is ignored; mScanning is only changed on the Handler's
		// thread.
		if (mScanning) {
			return;
		}
		mScanning = true;
		setSummary(R.string.scannig_package);
		final File root = Environment.getExternalStorageDirectory();
		// Walking the storage can be slow, so it runs off the thread that handles clicks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int count = scan(getContext(), root);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mScanning = false;
						setSummary(getContext().getString(R.string.scan_font_result, count));
					}
				});
			}
		}).start();
	}

	/**
	 * Replaces the scanned package with the fonts found under root; returns their number.
	 */
	static int scan(Context context, File root) {
		ArrayList<Font> fonts = new ArrayList<Font>();
		collect(root, 0, fonts);
		HashMap<String, FontPackage> packages = new HashMap<String, FontPackage>();
		// With no fonts the map stays empty and is written anyway, so the saved list matches this
		// scan.
		if (!fonts.isEmpty()) {
			packages.put(PACKAGE_NAME, new FontPackage(PACKAGE_NAME,
					context.getString(R.string.font_package_sdcard), fonts));
		}
		FontPackage.writeXML(context, packages);
		return fonts.size();
	}

	private static void collect(File dir, int depth, ArrayList<Font> fonts) {
		// listFiles gives null for a folder that cannot be read.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Hidden folders are skipped. Folders up to four levels below root are listed.
				if (depth < MAX_DEPTH && !file.getName().startsWith(".")) {
					collect(file, depth + 1, fonts);
				}
			} else {
				String name = file.getName();
				String lower = name.toLowerCase();
				if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
					// Both extensions are four characters with the dot: "Roboto.ttf" gives
					// "Roboto".
					fonts.add(new Font(name.substring(0, name.length() - 4), file.getAbsolutePath()));
				}
			}
		}
	}
}
