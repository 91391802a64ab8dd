/*
 * Arms an alarm that restarts ScheduleService with the send action for one message URI at its send
 * time. The constructor attaches the context as observer, so it must be the Observer service.
 * process() sets the alarm and notifies at once, so the transaction finishes synchronously.
 */
package com.caltelix.msg.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caltelix.msg.ui.MessageUtils;

public class ScheduleTransaction extends TimeTransaction {
	
	public ScheduleTransaction(Context context, int serviceId, Uri uri, long sendingTime) {
		super(context, serviceId, uri, sendingTime);
		attach((Observer)context);
	}
	
	@Override
	public boolean process() {
		ScheduleTransaction.schedule(mContext, mUri, mSendTime);
		notifyObservers();
		return true;
	}
	
	/**
	 * RTC_WAKEUP uses wall-clock time and wakes the device. Extras are ignored when PendingIntents
	 * are matched, so a second call for the same URI replaces that URI's earlier alarm, while
	 * different URIs get separate alarms.
	 */
	public static void schedule(Context context, Uri uri, long sendingTime) {
		Log.v("ScheduleTransaction", "TimingTransaction->time()");
	    Intent intent = new Intent(context, ScheduleService.class);
	    intent.setAction("com.caltelix.msg.timing.SEND_TIMING_MESSAGE_ACTION");
	    intent.setData(uri);
	    intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", sendingTime);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
	    alarmManager.set(AlarmManager.RTC_WAKEUP, sendingTime, PendingIntent.getService(
	    		context, 0, intent, 0));
	    Log.v("ScheduleTransaction", "timing:sendingTime:"+ MessageUtils.formatDebugTime(sendingTime) 
	    		+ "---currentTime:"+System.currentTimeMillis());
	    Log.v("ScheduleTransaction", "timing->Intent:" + intent 
	    		+ "requestCode:" + Integer.valueOf(uri.getLastPathSegment()));
	}
}
