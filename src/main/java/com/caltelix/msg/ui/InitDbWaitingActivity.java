/*
 * Shows a non-cancelable progress dialog while the database is first built, and opens the main
 * view once the build is done. A broadcast receiver reads PROGRESS and INIT_DB_FINISHED intents
 * and hands the update to a Handler by message code: 2 refreshes the bar and text, 1 fills the bar
 * and leaves. If the need_init_db preference is already false, the activity goes straight to the
 * main view without registering the receiver.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

public class InitDbWaitingActivity extends Activity {
	
	InitDbReceiver mInitDbReceiver;
	
    int mProgress;
    /**
     * Stays 0 until the first progress broadcast with a positive max arrives; 0 also guards the
     * percent division.
     */
    int mProgressMax = 0;
    AlertDialog.Builder mProgressDialog;
    
    ProgressBar mProgressBar;
    TextView mProgressPercent;
    TextView mProgressContent;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		Log.d("InitDbWaitingActivity","onCreate...");
		super.onCreate(savedInstanceState);
		
		// Built in onCreate on the main thread, so view updates in handleMessage run on the UI
		// thread.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what){
				case 1:
					// Progress is forced to the max before the text is formatted, so the remaining
					// count shows as 0 of the total.
					mProgress = mProgressMax;
					mProgressBar.setProgress(mProgressMax);
					mProgressPercent.setText(getResources().getString(
							R.string.progress_percent, 100));
					mProgressContent.setText(getResources().getString(
							R.string.progress_content, mProgressMax-mProgress, mProgressMax));
					
					MessageUtils.showMainView(InitDbWaitingActivity.this);
					finish();
					
					break;
				case 2:
					// Updates whose count is above the max are dropped. Example: 65 of 130 gives
					// 65*100/130 = 50 percent and 65 remaining.
					if (mProgress <= mProgressMax) {
						mProgressBar.setProgress(mProgress);
	                    int percent = mProgressMax > 0 ? (mProgress * 100) / mProgressMax : 0;
	                    mProgressPercent.setText(getResources().getString(
	                    		R.string.progress_percent, percent));
	                    mProgressContent.setText(getResources().getString(
	                    		R.string.progress_content, mProgressMax-mProgress, mProgressMax));
	                    }
					break;
				default:
					break;
			    }
			}
		};
				
		boolean isNeedInitDb = PreferenceHelper.getDefPref(InitDbWaitingActivity.this).getBoolean("need_init_db", true);
		
		if (isNeedInitDb) {
			mInitDbReceiver = new InitDbReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.caltelix.msg.action.INIT_DB_FINISHED");
			filter.addAction("com.caltelix.msg.action.PROGRESS");
			registerReceiver(mInitDbReceiver, filter);
			
			View view = LayoutInflater.from(InitDbWaitingActivity.this).inflate(R.layout.dialog_progress, null);
	        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
	        mProgressContent = (TextView) view.findViewById(R.id.progress_content);
	        mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_progressbar);
			mProgressDialog = new AlertDialog.Builder(InitDbWaitingActivity.this)
			.setTitle(getResources().getString(R.string.sync_db)).setView(view);
			// The dialog cannot be dismissed, so the screen waits for the finished broadcast.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			
			mProgressHandler.sendEmptyMessage(0);
		} else {			 
			MessageUtils.showMainView(InitDbWaitingActivity.this);
			finish();
		}
	}
	
	public class InitDbReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.caltelix.msg.action.PROGRESS")) {
				int max = intent.getIntExtra("com.caltelix.msg.action.PROGRESS_MAX", 0);
				int progress = intent.getIntExtra("com.caltelix.msg.action.PROGRESS", 0);
				// Only the first positive max is used; later broadcasts cannot resize the bar.
				if (max > 0 && mProgressMax == 0) {
					mProgressMax = max;
					mProgressBar.setMax(max);
				}
				if (progress > 0) {
					mProgress = progress;
				}
				  
				sendMsg(2);
			}else if (intent.getAction().equals("com.caltelix.msg.action.INIT_DB_FINISHED")) {
				// mProgressDialog is set only in the init branch, so a finished broadcast does
				// nothing in any other case.
				if (mProgressDialog != null) {
					sendMsg(1);
				}
			}
		}
		
	}
	
	public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, InitDbWaitingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
	
	private Handler mProgressHandler;		
	/**
	 * Wraps the code in a Message; handleMessage reads it as msg.what.
	 */
	private synchronized void sendMsg(int arg) { 
		Message msg = mProgressHandler.obtainMessage(arg);
		mProgressHandler.sendMessage(msg);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only when registration happened in onCreate.
		if (mInitDbReceiver != null) {
			unregisterReceiver(mInitDbReceiver);
		}
	}
}
