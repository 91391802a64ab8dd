/*
 * Fetches the online theme list once the inherited login's device status report succeeds, saves it
 * to local storage and ends; a failure event ends it without saving.
 */
package com.caltelix.msg.cloud.project;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Task;
import client.core.model.project.Launcher;

import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.cloud.event.EeGetThemes;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.task.CaltelixGetNewThemesTask;
import com.caltelix.storage.LocalStorage;

import java.util.ArrayList;

public class CheckNewThemesProject extends UserLoginProject {
	
	public CheckNewThemesProject() {
		setId("check-new-themes");
		setDesc("检查在线主题");
		
		// The project ends only from the theme handlers below, not on the status report.
		disableAutoFinish();
		
		addLauncher(new Launcher(EsReportDeviceStatus.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixGetNewThemesTask();
			}
		});
		
		addEventHandler(EsGetThemes.class, new EventHandler(){
			@Override
			public void onHandleEvent(Event event) {
				// Guards the cast; an event of another type skips the save but still ends the
				// project.
				if(event instanceof EsGetThemes){
					ArrayList<ThemeMetaInfo> themes = ((EsGetThemes)event).getAllThemes();
					LocalStorage.getInstance().saveThemes(themes);
				}
				finish();
			}
		});
		
		addEventHandler(EeGetThemes.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});

	}
}
