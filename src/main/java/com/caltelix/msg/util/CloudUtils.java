/*
 * Offers one static entry point that passes the given context to
 * XmppClientService.startCheckNewVersion.
 */
package com.caltelix.msg.util;

import android.content.Context;

import com.caltelix.msg.cloud.service.XmppClientService;

public class CloudUtils {
	
	public static void loginCaltelixCloud(Context activity){
		XmppClientService.startCheckNewVersion(activity);
	}
}
