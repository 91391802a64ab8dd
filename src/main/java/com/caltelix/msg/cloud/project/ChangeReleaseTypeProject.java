/*
 * Asks the server to change the device's release type, then checks for a new version. Work starts
 * only after the inherited login's device status report succeeds. The EsReportDeviceStatus
 * launcher sends mRequestType and mEmail. EsRequestVersionType stores the requested type locally
 * and, through the second launcher, starts a version check. A returned release is saved before the
 * project finishes, and either failure event also finishes it.
 */
package com.caltelix.msg.cloud.project;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Task;
import client.core.model.project.Launcher;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.cloud.event.EeRequestVersionType;
import com.caltelix.msg.cloud.event.EeVersionCheck;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.event.EsRequestVersionType;
import com.caltelix.msg.cloud.event.EsVersionCheck;
import com.caltelix.msg.cloud.task.CaltelixCheckNewVersionTask;
import com.caltelix.msg.cloud.task.CaltelixRequestVersionTypeTask;
import com.caltelix.storage.LocalStorage;

public class ChangeReleaseTypeProject  extends UserLoginProject {

	/**
	 * Read when the request task is built, so setType must be called before the device status
	 * report arrives; until then the stable type and a null email are sent.
	 */
	int mRequestType = XmppClient.RELEASE_TYPE_STABLE;
	String mEmail = null;
	public ChangeReleaseTypeProject() {
		//这个子Project的id
		setId("change-release-type");
		//项目描述
		setDesc("申请内测用户");
		// The base class would otherwise finish on EsReportDeviceStatus, the very event that
		// starts this project's own request chain.
		disableAutoFinish(); // 	禁用自动结束
		
		//向Project添加Task
		
		//启动申请版本类型的Task
		addLauncher(new Launcher(EsReportDeviceStatus.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixRequestVersionTypeTask(mRequestType, mEmail);
			}
		});
		
		addLauncher(new Launcher(EsRequestVersionType.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixCheckNewVersionTask();
			}
		});

		//注册这些Task对应的EventHandler
		
		// 申请修改成功的Event兑现
		addEventHandler(EsRequestVersionType.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				LocalStorage.getInstance().setCurrentRequestReleaseType(mRequestType);
			}
		});
		
		addEventHandler(EsVersionCheck.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				EsVersionCheck ev = (EsVersionCheck)event;
				
				CaltelixRelease release = ev.getRelease();
				
				// String.valueOf prints "null" for a missing release, so the log line is written
				// either way.
				Log.e("release", String.valueOf(release));
				
				// A null release is not saved, but the project still finishes.
				if (null != release) {
					LocalStorage.getInstance().saveNewRelease(release);
				} 
				finish();
			}
		});
		
		// 版本检查失败的Event兑现
		addEventHandler(EeVersionCheck.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});

		// 申请修改失败的Event兑现
		addEventHandler(EeRequestVersionType.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});
	}
	
	public void setType(int type, String email) {
		mRequestType = type;
		mEmail = email;
	}
}
