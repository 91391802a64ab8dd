/*
 * Holds one message's id, text, type codes and send time. Only the id and text have getters, so
 * the type codes and send time can be set but not read through this class.
 */
package com.caltelix.msg.cloud.data;

public class MrBeanMsg {
	private long mMsgId = 0L;
	private String mMsgContent = null;
	private int mMsgType;
	private int mBeanType;
	private long mSendTime = 0L;

	public long getMsgId() {
		return this.mMsgId;
	}

	public void setMsgId(long id) {
		this.mMsgId = id;
	}

	public String getContent() {
		return this.mMsgContent;
	}

	public void setContent(String msg) {
		this.mMsgContent = msg;
	}

	public void setMsgType(int type) {
		this.mMsgType = type;
	}

	public void setBeanType(int type) {
		this.mBeanType = type;
	}

	public void setSendTime(long time) {
		this.mSendTime = time;
	}
}
