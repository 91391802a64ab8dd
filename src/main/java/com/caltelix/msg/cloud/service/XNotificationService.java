/*
 * Shows download progress in an ongoing notification whose custom layout holds a progress bar, and
 * listens on Core's "update" channel while the service exists. Progress events redraw the bar. A
 * finished download hands its path to CommonLib.installApk, and a failed one removes the
 * notification; both end the service. onDestroy then unregisters the listener and cancels the
 * notification. Every notify call reuses the RemoteViews held in contentView, so it must be built
 * before any event arrives.
 */
package com.caltelix.msg.cloud.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventListener;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.event.EeDownload;
import com.caltelix.msg.cloud.event.EsDownload;
import com.caltelix.msg.cloud.event.ExProgressUpdate;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.ConversationList;

public class XNotificationService extends Service implements EventListener{
	public static int MAX_PROGRESS = 100;

    private NotificationManager mNM;

    /**
     * The layout id doubles as the notification id; notify and cancel must use the same value, and
     * every notify here passes this layout id.
     */
    private static int NOTIFICATION_UID = R.layout.proccesing_notify_bar;

	public static void start(Context context)
	{
		context.startService(new Intent(context, XNotificationService.class));
	}

    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // showNotification runs before addListener, so contentView exists before the first
        // progress event can reach updateProgress.
        showNotification();
        Core.getInstance().addListener("update", this);
    }

    @Override
    public void onDestroy() {
		Core.getInstance().removeListener("update", this);

        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION_UID);
    }

    @Override
    public IBinder onBind(Intent intent) {
		return mBinder;
    }
 
	/**
	 * The binder adds no behaviour: each transaction goes to Binder's default onTransact.
	 */
	private final IBinder mBinder =  new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return super.onTransact(code, data, reply, flags);
            }
        };

	RemoteViews contentView = null;

	private void updateProgress(int progress)
	{
		// progress is on a 0 to MAX_PROGRESS scale, e.g. status 40 fills 40 of 100. A new
		// Notification is then posted under the same id, replacing the previous one.
		contentView.setProgressBar(R.id.notify_progress, MAX_PROGRESS, progress, false);
		NotificationManager mNm = 
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		mNm.notify(R.layout.proccesing_notify_bar, getNotification());
	}

    private void showNotification() 
	{
		// Create Views
		contentView = new RemoteViews(getPackageName(), R.layout.proccesing_notify_bar);

		contentView.setTextViewText(R.id.notify_text, getText(R.string.downloading));
		contentView.setProgressBar(R.id.notify_progress, MAX_PROGRESS, 0, false);

		NotificationManager mNm = 
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		mNm.notify(R.layout.proccesing_notify_bar, getNotification());
    }

	private Notification getNotification()
	{
        PendingIntent i = PendingIntent.getActivity(this, 0, new Intent(this, ConversationList.class), 0);
		Notification notification = new Notification(R.drawable.download, null, System.currentTimeMillis());
		notification.contentIntent = i;		
		notification.contentView = contentView; 
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification, so it stays until
		// cancel is called.
		notification.flags |= Notification.FLAG_ONGOING_EVENT ;
		return notification ;
	}

	public void onEvent(Event event)
	{
		Log.e("XNotificationService", "RECV: " + event);
		if (event instanceof ExProgressUpdate) {
			ExProgressUpdate ev = (ExProgressUpdate)event;
			updateProgress(ev.status);
		}
		else if (event instanceof EsDownload)
		{
			CommonLib.installApk(this, ((EsDownload)event).getPath());
			// stopSelf leads to onDestroy, which cancels the notification.
			stopSelf();
		}
		else if (event instanceof EeDownload)
		{
			Log.e("XNotificationService", event.toString());
			mNM.cancel(NOTIFICATION_UID);
			stopSelf();
		}
	}
}
