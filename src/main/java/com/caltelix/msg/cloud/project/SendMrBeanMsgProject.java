/*
 * Sends one MrBean message after login and marks it sent on success. setMsg must supply the
 * message before the device status report builds the send task. setNoticeUiFlag decides whether
 * both success and failure also push an EsMrBeanProject event.
 */
package com.caltelix.msg.cloud.project;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Notifiers;
import client.core.model.Task;
import client.core.model.project.Launcher;

import com.caltelix.msg.cloud.data.MrBeanMsg;
import com.caltelix.msg.cloud.event.EeSendMrBeanMsg;
import com.caltelix.msg.cloud.event.EsMrBeanProject;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.event.EsSendMrBeanMsg;
import com.caltelix.msg.cloud.task.CaltelixSendMrBeanMsgTask;
import com.caltelix.storage.LocalStorage;

public class SendMrBeanMsgProject extends UserLoginProject {
	
	private MrBeanMsg mMsg = null;
	private boolean mNoticeUIProjectFinish = false;
	
	public SendMrBeanMsgProject() {
		setId("send-MrBean-msg");
		setDesc("发送小秘书消息");
		disableAutoFinish();
		
		addLauncher(new Launcher(EsReportDeviceStatus.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixSendMrBeanMsgTask(mMsg);
			}
		});
		
		addEventHandler(EsSendMrBeanMsg.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
				// Only the success path records the sent status, keyed by the id of mMsg as it
				// stands at this moment.
				LocalStorage.getInstance().setMrBeanMsgSentStatus(mMsg.getMsgId(),true);
				sendMrBeanProjectFinishEvt();
			}
		});
		
		addEventHandler(EeSendMrBeanMsg.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
				sendMrBeanProjectFinishEvt();
			}
		});
	}
	
	public void setMsg(MrBeanMsg msg) {
		mMsg = msg;
	}
	
	public void setNoticeUiFlag(boolean flag) {
		mNoticeUIProjectFinish = flag;
	}
	
	private void sendMrBeanProjectFinishEvt() {
		// With the flag off, which is the default, the UI hears nothing; otherwise the event is
		// addressed only to the ui notifier.
		if (mNoticeUIProjectFinish) {
			Event evt = new EsMrBeanProject();
			Notifiers ntf = new Notifiers();
			ntf.addNotifyUri("ui");
			evt.setTo(ntf);
			Core.getInstance().push(evt);
		}
	}

	
}
