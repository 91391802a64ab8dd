/*
 * Logs a user in, creating the user first when it has no account, and is the base class for the
 * projects that need a logged-in device. EsRegister launches login, and EsLogin launches the
 * device info upload with the delta taken at start. EsReportDeviceStatus then backs up settings,
 * syncs that delta and finishes, unless auto finish was disabled.
 */
package com.caltelix.msg.cloud.project;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Task;
import client.core.model.project.Launcher;
import client.core.model.project.Project;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.event.EeLogin;
import com.caltelix.msg.cloud.event.EeReportDeviceStatus;
import com.caltelix.msg.cloud.event.EeSASLAuth;
import com.caltelix.msg.cloud.event.EsLogin;
import com.caltelix.msg.cloud.event.EsRegister;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.task.CaltelixBackupUserSettingsTask;
import com.caltelix.msg.cloud.task.CaltelixCreateUserTask;
import com.caltelix.msg.cloud.task.CaltelixSetDeviceInfoTask;
import com.caltelix.msg.cloud.task.CaltelixUserLoginTask;
import com.caltelix.msg.phone.ClientInfo;
import com.caltelix.storage.LocalStorage;
import com.caltelix.user.CaltelixAccount;
import com.caltelix.user.CaltelixUser;

import java.util.ArrayList;

/**
 * 创建用户（如需要）并执行UserLoginTask的项目。
 */
public class UserLoginProject extends Project {
	
	// 用于登录的用户
	private CaltelixUser mUser = null;
	private int mRecreateTime = 0;//收到EeSASLAuth后重建用户的次数，超过三次则结束。
	private ArrayList<String> clientInfoDelta = null;
	/**
	 * Read at event time, so a subclass that calls disableAutoFinish in its constructor still
	 * takes effect, though this constructor installed the handlers first.
	 */
	private boolean mAutoFinish = true;
	
	
	public UserLoginProject(){
		super("login");
		addTo("ui");//接收core广播的事件ui
		addTo("XmppClientService");//接受core广播的事件XmppClientService
		setDesc("登录盘丝");
		installEventHandler();
	}
	
	public void setCaltelixUser(CaltelixUser user) {
		mUser = user;
	}
	
	protected void disableAutoFinish() {
		mAutoFinish = false;
	}
	
	/**
	 * Requires a user from setCaltelixUser before start, since it reads that user's account to
	 * choose between creating the user and logging in.
	 */
	@Override
	protected void onStart() {
		// Launchers added in onStart last for this run only (Project drops them on the next start).
		addLauncher(new Launcher(EsRegister.class) {
			@Override
			public Task tryLaunch(Event event) {
				EsRegister e = (EsRegister)event;
				// Attaches the registered uid and password to the user before logging in with it.
				mUser.addAccount(new CaltelixAccount(e.getUid(),e.getPassword()));
				return new CaltelixUserLoginTask(mUser);
			}
		});
		// The diff is taken once per start. The same delta is later sent by CaltelixSetDeviceInfoTask
		// and then passed to sync(), so both use one snapshot.
		clientInfoDelta = ClientInfo.getInstance().diff();
		addLauncher(new Launcher(EsLogin.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixSetDeviceInfoTask(clientInfoDelta);
			}
		});

		//根据用户有没有Account来判断是否进行了注册
		if (null == mUser.getCaltelixAccount()) {
			// 用户没有注册，则先建立用户	
			execCreateUserTask();
		} else {
			// 用户已经注册则直接开始登录的任务。
			exec(new CaltelixUserLoginTask (mUser));
		}	
	}
	
	public void installEventHandler() {
		addEventHandler(EsRegister.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				LocalStorage.getInstance().saveUid(((EsRegister)event).getUid());
				mUser = LocalStorage.getInstance().loadCaltelixUser();
			}
		});
		addEventHandler(EeSASLAuth.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				Log.e("UserLoginProject"," --- get a EeSASLAuth event , and recreate time is :"+mRecreateTime);
				//重试机制，重建三次后仍失败则置零并结束
				if(mRecreateTime++<3){
					XmppClient.getInstance().disconnect();
					execCreateUserTask();
				}else{
					mRecreateTime = 0;
					finish();
				}
			}
		});
		addEventHandler(EeLogin.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});
		
		addEventHandler(EeReportDeviceStatus.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {				
				finish();
			}
		});
		addEventHandler(EsReportDeviceStatus.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				trySyncSettings();	
				// Uses the delta captured in onStart, the same one the device info task sent.
				ClientInfo.getInstance().sync(clientInfoDelta);
				if(mAutoFinish) {
					finish();
				}
			}
		});		
		
	}
	
	/**
	 * 尝试去同步用户的设置
	 */
	protected void trySyncSettings() {
		Task syncSettings = new CaltelixBackupUserSettingsTask(); 
		exec(syncSettings);
	}
	
	private void execCreateUserTask() {
		Task createUser = new CaltelixCreateUserTask(ClientInfo.getInstance().getAuthKey());
		exec(createUser);
	}
	
	@Override
	protected void onStop() {
		// Only requests a garbage collection; mUser and a partial mRecreateTime carry over to the
		// next start.
		System.gc();
	}
}
