/*
 * Runs two update checks in a row after login. The app version check starts when the device status
 * report succeeds, and the language version check follows whether the first check succeeds or
 * fails. Only the language check's outcome ends the project. Each successful check saves a
 * non-null release and refreshes the stored expire time; failures save nothing.
 */
package com.caltelix.msg.cloud.project;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Task;
import client.core.model.project.Launcher;

import com.caltelix.msg.cloud.data.LanguageRelease;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.cloud.event.EeLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EeVersionCheck;
import com.caltelix.msg.cloud.event.EsLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.event.EsVersionCheck;
import com.caltelix.msg.cloud.task.CaltelixCheckLanguageNewVersionTask;
import com.caltelix.msg.cloud.task.CaltelixCheckNewVersionTask;
import com.caltelix.storage.LocalStorage;

public class CheckUpdateProject extends UserLoginProject {

	public CheckUpdateProject() {

		setId("check-update");
		setDesc("检查升级信息");
		disableAutoFinish();

		addLauncher(new Launcher(EsReportDeviceStatus.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixCheckNewVersionTask();
			}
		});

		// 响应成功的Event兑现
		addEventHandler(EsVersionCheck.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				EsVersionCheck ev = (EsVersionCheck) event;

				CaltelixRelease release = ev.getRelease();

				if (null != release) {
					LocalStorage.getInstance().saveNewRelease(release);
				}// 否则不做处理。
				// Runs even when release is null, so every successful app check refreshes the
				// expire time, with or without a newer version.
				LocalStorage.getInstance().saveExpireTime();
				execCheckLanguageNewVersionTask();

			}
		});
		// 失败的Event兑现
		addEventHandler(EeVersionCheck.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				// A failed app check does not stop the chain and leaves the expire time untouched.
				execCheckLanguageNewVersionTask();
			}

		});

		// 响应成功的Event兑现
		addEventHandler(EsLanguageVersionCheck.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				EsLanguageVersionCheck ev = (EsLanguageVersionCheck) event;

				LanguageRelease release = ev.getRelease();

				if (null != release) {
					LocalStorage.getInstance().saveLanguageNewRelease(release);
				}// 否则不做处理。
				// Written a second time after the app check's success wrote it, so a run where
				// both succeed ends with this later time.
				LocalStorage.getInstance().saveExpireTime();

				finish();
			}
		});
		// 失败的Event兑现
		addEventHandler(EeLanguageVersionCheck.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}

		});
	}

	/**
	 * Started by exec rather than by a launcher, so it runs only when one of the two app check
	 * handlers calls it.
	 */
	private void execCheckLanguageNewVersionTask() {
		Task checkLangNewVersion = new CaltelixCheckLanguageNewVersionTask();
		exec(checkLangNewVersion);
	}
}
