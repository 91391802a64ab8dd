/*
 * Backs up the user settings held in LocalStorage to the server through XmppClient and returns the
 * resulting event; empty settings short-circuit to an EsBackupUserSettings carrying "nothing to
 * backup" without contacting the server.
 */
package com.caltelix.msg.cloud.task;

import android.text.TextUtils;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.Settings;
import com.caltelix.msg.cloud.event.EsBackupUserSettings;
import com.caltelix.storage.LocalStorage;

public class CaltelixBackupUserSettingsTask extends Task {
	@Override
	protected Event process() {
		Settings settings = LocalStorage.getInstance().getUserBackupSettings();
		// Settings with an empty id are handled as an automatic backup.
		boolean isAutoBackup = TextUtils.isEmpty(settings.getId());

		Event ret = null;

		if (settings.isEmpty()) {
			ret = new EsBackupUserSettings("nothing to backup");
		} else {
			ret = XmppClient.getInstance().backupUserSettings(settings);
			// Only an automatic backup that returns EsBackupUserSettings clears the stored
			// auto-backup settings and records the backup timestamp.
			if (isAutoBackup && (ret instanceof EsBackupUserSettings)) {
				LocalStorage.getInstance().removeAutoBackupUserSettings();
				LocalStorage.getInstance().setLastAutoBackupSettingsTimestamp();
			}
		}
		return ret;
	}
}
