/*
 * Uploads a list of log entries after login and ends on the upload's success or failure event,
 * with no retry.
 */
package com.caltelix.msg.cloud.project;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Task;
import client.core.model.project.Launcher;

import com.caltelix.msg.cloud.data.CaltelixLog;
import com.caltelix.msg.cloud.event.EeUploadLog;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.event.EsUploadLog;
import com.caltelix.msg.cloud.task.CaltelixUploadLogTask;

import java.util.ArrayList;

public class UploadLogProject extends UserLoginProject{

	/**
	 * Starts as an empty list, so the task gets a list even if setLog is never called; setLog
	 * swaps the reference rather than adding to it.
	 */
	private ArrayList<CaltelixLog> mLogs = new ArrayList<CaltelixLog>();
	
	public UploadLogProject() {
		setId("upload-log");
		setDesc("上传日志");
		disableAutoFinish();
		
		addLauncher(new Launcher(EsReportDeviceStatus.class) {
			@Override
			public Task tryLaunch(Event event) {
				// Reads mLogs when the task is built, so setLog must come before the status
				// report.
				return new CaltelixUploadLogTask(mLogs);
			}
		});
		
		// 响应成功的Event兑现
		addEventHandler(EsUploadLog.class, new EventHandler(){
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});
		
		// 响应失败的Event兑现
		addEventHandler(EeUploadLog.class, new EventHandler(){
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});
	}
	
	public void setLog(ArrayList<CaltelixLog> logs) {
		mLogs = logs;
	}
	
}
