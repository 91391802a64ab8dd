/*
 * Forwards each received broadcast to ScheduleService by retargeting the same intent and adding
 * the broadcast's result code under "result".
 */
package com.caltelix.msg.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SentScheduleReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        intent.setClass(context, ScheduleService.class);
        intent.putExtra("result", getResultCode());
        context.startService(intent);
    }
}
