package com.caldalin.ezsdk.push;

import android.os.Environment;

public interface EasyConstants {

	public final static String CALDALIN_APP_LIST_CACHE_PATH = Environment
			.getExternalStorageDirectory()
			+ "/caldalin/.latest_list";// localtion of saving cache json
	public final static String CALDALIN_MAINSTAY_FILE_CACHE_PATH = Environment
			.getExternalStorageDirectory() + "/caldalin/.mainstay";
	public final static String PAPAYA_APP_LIST_CACHE_PATH = Environment
			.getExternalStorageDirectory() + "/caldalin/.papaya_list";
	// Held only by apps signed as this one: the lists are sent and received under it.
	public final static String BROADCAST_PERMISSION = "com.caldalin.ezsdk.permission.BROADCAST";
}
