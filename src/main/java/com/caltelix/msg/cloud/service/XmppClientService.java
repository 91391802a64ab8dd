/*
 * Entry point for cloud requests. Static helpers send action intents to this service, and
 * onHandleIntent maps each action to a handler. Each handler loads the stored user, configures the
 * project registered for that action in ProjectManager and runs it with exec. onCreate must
 * register those projects first, because the handlers fetch them by action and cast them to their
 * own types. Most requests end with stopSelf(startId) once the project has started. A log upload
 * instead keeps the service alive until onEvent sees its success or failure event.
 */
package com.caltelix.msg.cloud.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import client.core.Core;
import client.core.ProjectManager;
import client.core.model.Event;
import client.core.model.EventListener;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.data.MrBeanMsg;
import com.caltelix.msg.cloud.data.CaltelixLog;
import com.caltelix.msg.cloud.event.EeUploadLog;
import com.caltelix.msg.cloud.event.EsFeedback;
import com.caltelix.msg.cloud.event.EsLogin;
import com.caltelix.msg.cloud.event.EsUploadLog;
import com.caltelix.msg.cloud.project.ChangeReleaseTypeProject;
import com.caltelix.msg.cloud.project.CheckNewThemesProject;
import com.caltelix.msg.cloud.project.CheckUpdateProject;
import com.caltelix.msg.cloud.project.SendMrBeanMsgProject;
import com.caltelix.msg.cloud.project.UploadLogProject;
import com.caltelix.msg.cloud.project.UserFeedbackProject;
import com.caltelix.msg.cloud.project.UserLoginProject;
import com.caltelix.msg.phone.ClientInfo;
import com.caltelix.storage.LocalStorage;
import com.caltelix.user.CaltelixUser;

import java.io.File;
import java.util.ArrayList;

public class XmppClientService extends CoreService implements EventListener {
	public XmppClientService() {
	}

	public void onCreate() {
		super.onCreate();

		ClientInfo.getInstance().init(this);
		ClientInfo.getInstance().update();

		
		// The same listener name is used in onDestroy to remove it, so results reach onEvent only
		// while the service exists.
		Core.getInstance().addListener("XmppClientService", this);

		// Each action string maps to one project instance. The handlers below look projects up by
		// these same strings, so a renamed action must change in both places.
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_XMPP_LOGIN", new UserLoginProject());
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_UPDATE", new CheckUpdateProject());
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_FEEDBACK", new UserFeedbackProject());
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_CHK_NEW_THEMES", new CheckNewThemesProject());
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_REQ_REL_TYPE", new ChangeReleaseTypeProject());
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_LOG", new UploadLogProject());
		ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_MR_BEAN_MSG", new SendMrBeanMsgProject());
	}

	public static void startCheckNewVersion(Context context) {
		// The update request is sent only when LocalStorage reports expiry or a due settings
		// backup; otherwise the call does nothing.
		if (LocalStorage.getInstance().isExpired() || LocalStorage.getInstance().isNeedAutoBackupUserSettings()) {
			Intent intent = new Intent(context, XmppClientService.class);
			intent.setAction("com.caltelix.msg.cloud.intent.action.ACTION_UPDATE");
			context.startService(intent);
		}
	}

	public static void startUploadFeedback(Context context) {
		Intent intent = new Intent(context, XmppClientService.class);
		intent.setAction("com.caltelix.msg.cloud.intent.action.ACTION_FEEDBACK");
		context.startService(intent);
	}

	public static void startCheckNewThemes(Context context) {
		Intent intent = new Intent(context, XmppClientService.class);
		intent.setAction("com.caltelix.msg.cloud.intent.action.ACTION_CHK_NEW_THEMES");
		context.startService(intent);
	}
	
	public static void startUploadLog(Context context) {
		Intent intent = new Intent(context, XmppClientService.class);
		intent.setAction("com.caltelix.msg.cloud.intent.action.ACTION_LOG");
		context.startService(intent);
	}
	
	public static void startSendMrBeanMsg(Context context) {
		Intent intent = new Intent(context, XmppClientService.class);
		intent.setAction("com.caltelix.msg.cloud.intent.action.ACTION_MR_BEAN_MSG");
		context.startService(intent);
	}
	
	protected void onHandleIntent(Intent intent, int startId) {
		super.onHandleIntent(intent, startId);

		String action = intent.getAction();
		if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_XMPP_LOGIN")) {
			onLogin(intent);
		} else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_XMPP_LOGOFF")) {
			onLogoff();
		} else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_UPDATE")) {
			onCheckNewVersion();
		} else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_SPAMS")) {
			onRecordSpamsSMS(intent);
		} else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_FEEDBACK")) {
			onUploadFeedback();
		} else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_CHK_NEW_THEMES")) {
			onCheckNewTheme();
		} else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_REQ_REL_TYPE")) {
			// Missing extras fall back to RELEASE_TYPE_STABLE and a null mail.
			int releaseT = XmppClient.RELEASE_TYPE_STABLE;
			String mail = null;
			if (intent.hasExtra(":type")) {
				releaseT = intent.getIntExtra(":type", XmppClient.RELEASE_TYPE_STABLE);
			}
			
			if (intent.hasExtra(":mail")) {
				mail = intent.getStringExtra(":mail");
			}
			onChangeReleaseType(releaseT, mail);
		} else if(action.equals("com.caltelix.msg.cloud.intent.action.ACTION_LOG"))
		{
			// the service stops when the upload's result arrives (onEvent), so that it hears it
			if (onUploadLog()) {
				return;
			}
		}else if (action.equals("com.caltelix.msg.cloud.intent.action.ACTION_MR_BEAN_MSG")) {
			onSendMrBeanMsg();
		}
		
		// stopSelf(startId) stops the service only if this is the latest start request, so an
		// intent delivered in the meantime keeps it running.
		stopSelf(startId);
	}
	
	/**
	 * With three unsent messages, indexes 0 to 2 each get their own project, and only index 2 sets
	 * the UI notice flag, so the UI is told once, after the last send. Each register replaces the
	 * project held under the action, and an empty list starts nothing.
	 */
	private void onSendMrBeanMsg() {
		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
		ArrayList<MrBeanMsg> msgList = LocalStorage.getInstance().getMrBeanUnsendMsgs();
		for (int i=0; i<msgList.size(); i++) {
			// one project per message: exec starts it later, so a shared one would send only the last text
			SendMrBeanMsgProject p = new SendMrBeanMsgProject();
			ProjectManager.getInstance().register("com.caltelix.msg.cloud.intent.action.ACTION_MR_BEAN_MSG", p);
			p.setCaltelixUser(user);
			p.setMsg(msgList.get(i));
			if (i == msgList.size() - 1) {
				p.setNoticeUiFlag(true); 
			}
			ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_MR_BEAN_MSG");
		}
	}

	/**
	 * Returns true only when a log list was found and its upload started, which tells
	 * onHandleIntent to skip stopSelf. An empty but non-null list is still sent.
	 */
	private boolean onUploadLog() {
		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
		ArrayList<CaltelixLog> logList = LocalStorage.getInstance().getUserLog();
		if(logList!=null)
		{
			UploadLogProject p = (UploadLogProject)ProjectManager.getInstance().getProject("com.caltelix.msg.cloud.intent.action.ACTION_LOG");
			p.setCaltelixUser(user);
			p.setLog(logList);
			ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_LOG");	
			return true;
		}
		return false;
	}
		
	/**
	 * Only code 0, the success case, shows a toast; any other value does nothing.
	 */
	private void returnResultFromService( int error )
	{
		switch (error)
		{
		case 0:
			showToast(getString(R.string.log_upload_successed));
			break;
		}	
	}
	
	private static void showToast(final String msg) {
		// Events arrive on Core's threads; the Toast is made on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(MmsApp.getApplication().getApplicationContext(), msg, 3000).show();
			}
		});
	}
	
	private void onChangeReleaseType(int releaseT, String mail) {
		Log.e("caltelix", "TYPE="+ releaseT + " MAIL="+mail); 
		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
		
		// The cast relies on onCreate having registered a ChangeReleaseTypeProject under this
		// action.
		ChangeReleaseTypeProject p = (ChangeReleaseTypeProject)ProjectManager.getInstance().getProject("com.caltelix.msg.cloud.intent.action.ACTION_REQ_REL_TYPE");
		p.setCaltelixUser(user);
		p.setType(releaseT, mail);
		ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_REQ_REL_TYPE");
	}
	
	private void onCheckNewTheme() {
		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
		
		CheckNewThemesProject p = (CheckNewThemesProject)ProjectManager.getInstance().getProject("com.caltelix.msg.cloud.intent.action.ACTION_CHK_NEW_THEMES");
		p.setCaltelixUser(user);
		ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_CHK_NEW_THEMES");
	}

	private void onCheckNewVersion() {
		tryRecreateIfNeeded();
		
		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
		
		CheckUpdateProject p = (CheckUpdateProject)ProjectManager.getInstance().getProject("com.caltelix.msg.cloud.intent.action.ACTION_UPDATE");
		p.setCaltelixUser(user);
		ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_UPDATE");
	}

	/**
	 * If a shared preferences file named meta exists, saveUid("") is called and the file is
	 * deleted, so later calls find no file and skip this. Login, update checks and feedback upload
	 * call it first, so they load the user only after this step.
	 */
	private void tryRecreateIfNeeded() {
		File oldMeta = getSharedPrefsFile("meta");
		if (oldMeta.exists()) {
			// old version of meta preference
			LocalStorage.getInstance().saveUid("");
			oldMeta.delete();
		}
	}

	private void onLogin(Intent intent) {

		tryRecreateIfNeeded();

		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
	
		UserLoginProject p = (UserLoginProject)ProjectManager.getInstance().getProject("com.caltelix.msg.cloud.intent.action.ACTION_XMPP_LOGIN");
		p.setCaltelixUser(user);
		ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_XMPP_LOGIN");
	}

	private void onLogoff() {
	}

	public void onDestroy() {
		super.onDestroy();
		Core.getInstance().removeListener("XmppClientService", this);
	}

	private void onRecordSpamsSMS(Intent intent) {
	}
	
	/**
	 * Nothing is sent when no feedback is stored. Once EsFeedback arrives, onEvent removes the
	 * stored message, so a later call finds none to send.
	 */
	private void onUploadFeedback() {
		tryRecreateIfNeeded();
		
		CaltelixUser user = LocalStorage.getInstance().loadCaltelixUser();
		Feedback fb = LocalStorage.getInstance().getUserFeedbackMsg();
		
		if (fb != null) {
			UserFeedbackProject p = (UserFeedbackProject)ProjectManager.getInstance().getProject("com.caltelix.msg.cloud.intent.action.ACTION_FEEDBACK");
			p.setCaltelixUser(user);
			p.setFeedback(fb);		
			ProjectManager.getInstance().exec("com.caltelix.msg.cloud.intent.action.ACTION_FEEDBACK");
		}
	}

	public void onEvent(Event event) {
		if (event instanceof EsLogin) {
			// login results need no handling here
		} else if (event instanceof EsFeedback) {
			// clear current feedback
			LocalStorage.getInstance().removeUserFeedbackMsg();
		}else if(event instanceof EsUploadLog)
		{
			returnResultFromService(0);
			// stopSelf without an id stops the service even if other start requests are pending,
			// ending the wait begun in onUploadLog.
			stopSelf();
		} else if (event instanceof EeUploadLog) {
			stopSelf();
		}
	}
}
