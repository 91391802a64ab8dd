/*
 * Relays the progress of a long-running job to a ProgressDialog through broadcasts. The static
 * setMax and publishProgress send an implicit broadcast carrying a single int extra under one of
 * two actions. A receiver instance, registered by the caller with the filter from getIntentFilter,
 * maps MAX to setMax and PROGRESS to setProgress on its dialog. The sending and UI sides share
 * only the action and extra names. An update is dropped when the extra is missing or when no
 * dialog was given.
 */
package com.caltelix.msg.backup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ProgressHandlerObserver extends BroadcastReceiver {
    private ProgressDialog mProgressDialog;

    private static final String PROGRESS_HANDLER_OBSERVER_INTENT_MAX = "com.caltelix.msg.PROGRESS_HANDLER_OBSERVER_INTENT_MAX";

    private static final String PROGRESS_HANDLER_OBSERVER_INTENT_PROGRESS = "com.caltelix.msg.PROGRESS_HANDLER_OBSERVER_INTENT_PROGRESS";

    /**
     * One extra key carries the int for both actions.
     */
    private static final String PROGRESS_HANDLER_OBSERVER_EXTRA = "com.caltelix.msg.PROGRESS_HANDLER_OBSERVER_EXTRA_INT";

    /**
     * Holds both actions; getIntentFilter builds a separate filter rather than returning this one.
     */
    private static final IntentFilter PROGRESS_HANDLER_OBSERVER_INTENT_FILTER;
    static {
        PROGRESS_HANDLER_OBSERVER_INTENT_FILTER = new IntentFilter();
        PROGRESS_HANDLER_OBSERVER_INTENT_FILTER.addAction(PROGRESS_HANDLER_OBSERVER_INTENT_MAX);
        PROGRESS_HANDLER_OBSERVER_INTENT_FILTER.addAction(PROGRESS_HANDLER_OBSERVER_INTENT_PROGRESS);

    }

    /**
     * The dialog may be null, in which case every broadcast received is ignored.
     */
    ProgressHandlerObserver(ProgressDialog progressDialog) {
        mProgressDialog = progressDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equalsIgnoreCase(PROGRESS_HANDLER_OBSERVER_INTENT_MAX)) {
            // -1 stands for an absent extra, so a value of -1 that was actually sent is also
            // ignored.
            int extra = intent.getIntExtra(PROGRESS_HANDLER_OBSERVER_EXTRA, -1);
            if(-1 != extra && mProgressDialog != null) {
                mProgressDialog.setMax(extra);
            }
        } else if(action.equalsIgnoreCase(PROGRESS_HANDLER_OBSERVER_INTENT_PROGRESS)) {
            int extra = intent.getIntExtra(PROGRESS_HANDLER_OBSERVER_EXTRA, -1);
            if(-1 != extra && mProgressDialog != null) {
                mProgressDialog.setProgress(extra);
            }
        }
    }

    /**
     * Returns a new filter with both actions on each call, for passing to registerReceiver with an
     * instance of this class.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction(PROGRESS_HANDLER_OBSERVER_INTENT_MAX);
        f.addAction(PROGRESS_HANDLER_OBSERVER_INTENT_PROGRESS);
        return f;
    }

    /**
     * For example, setMax(context, 250) followed by publishProgress(context, 100) shows 100 of 250
     * on a registered dialog.
     */
    public static void setMax(Context context, int max) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_HANDLER_OBSERVER_INTENT_MAX);
        intent.putExtra(PROGRESS_HANDLER_OBSERVER_EXTRA, max);
        context.sendBroadcast(intent);
    }

    public static void publishProgress(Context context,int progress) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_HANDLER_OBSERVER_INTENT_PROGRESS);
        intent.putExtra(PROGRESS_HANDLER_OBSERVER_EXTRA, progress);
        context.sendBroadcast(intent);

    }

}
