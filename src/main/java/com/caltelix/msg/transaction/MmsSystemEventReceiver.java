package com.caltelix.msg.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltelix.msg.backup.BackupRestoreUtils;

/**
 * Receives the system-side events of the messaging app: the auto-backup alarm that
 * BackupRestoreUtils.setAlarmToAutoIncrease sets runs the incremental SMS backup.
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {
    public static final String ACTION_AUTO_BACKUP = "com.caltelix.msg.action.AUTO_BACKUP";

    private static final String TAG = "MmsSystemEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive: " + intent);
        if (ACTION_AUTO_BACKUP.equals(intent.getAction())) {
            // The application context stays valid after onReceive returns, unlike the receiver's
            // context.
            final Context appContext = context.getApplicationContext();
            // goAsync lets the backup outlive onReceive. The broadcast stays pending until
            // finish().
            final PendingResult result = goAsync();
            // The backup reads every SMS and writes files: off the main thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        BackupRestoreUtils.backupSmsIncrease(appContext);
                    } finally {
                        // finish() is called in finally, so a failing backup still ends the
                        // broadcast.
                        if (result != null) {
                            result.finish();
                        }
                    }
                }
            }, "AutoBackup").start();
        }
    }
}
