/*
 * Holds one backup's metadata as read from or written to a summary file, including its components
 * in the order they were added. It also turns the date and message counts into display text
 * through the app's string resources.
 */
package com.caltelix.msg.backup;

import android.content.Context;
import android.text.format.DateUtils;

import com.caltelix.msg.R;

import java.util.ArrayList;

public class SummaryDesc {
    private String mSysVersion;
    private String mName;
    private String mDescription;
    /**
     * Milliseconds since the epoch, as DateUtils.formatDateTime expects, and 0 until set.
     */
    private long mDate;
    private String mSize;
    private String mBackupDir;
    private int mSmsCount;
    private int mMmsCount;
    /**
     * Returned directly by getSubComponentList, so changes made through it change this summary.
     */
    private ArrayList<SubComponentDesc> mSubComponentList = new ArrayList<SubComponentDesc>();
    
    public void addComponent(SubComponentDesc component){
	mSubComponentList.add(component);
    }
    
    public ArrayList<SubComponentDesc> getSubComponentList(){
	return mSubComponentList;
    }
    
	public String getSize() {
		return mSize;
	}
	public long getDate() {
		return mDate;
	}
	public String getDescription() {
		return mDescription;
	}
	public String getSysVersion() {
		return mSysVersion;
	}
	public void setSize(String size) {
		this.mSize = size;
	}
	public void setDate(long date) {
		this.mDate = date;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
	public void setSysVersion(String sysVersion) {
		this.mSysVersion = sysVersion;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name){
		mName=name;
	}
	public String getDetail(Context ctx){
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		return DateUtils.formatDateTime(ctx, mDate, flags);
	}

	/**
	 * Builds the title from the SMS part, with the auto marker in parentheses when the description
	 * is exactly "auto", followed by the MMS part. For example, 3 SMS, 0 MMS and description
	 * "auto" give the SMS text plus "(" + auto text + ")". When both counts are 0 the result is an
	 * empty string, and the marker appears only alongside the SMS part.
	 */
	public String getTitle(Context ctx){
		StringBuilder sb = new StringBuilder();
		if(mSmsCount>0){
			sb.append(ctx.getString(R.string.backup_sms_detail, mSmsCount));
			if("auto".equals(getDescription())){
				sb.append("("+ctx.getString(R.string.auto)+")");
			}
		}
		if(mMmsCount>0){
			sb.append(ctx.getString(R.string.backup_mms_detail, mMmsCount));
		}
		return sb.toString();
	}
	
    public int getSmsCount() {
        return mSmsCount;
    }

    public void setSmsCount(int smsCount) {
        mSmsCount = smsCount;
    }
    
    public int getMmsCount() {
        return mMmsCount;
    }

    public void setMmsCount(int mmsCount) {
        mMmsCount = mmsCount;
    }

    public String getBackupDir() {
        return mBackupDir;
    }

    public void setBackupDir(String backupDir) {
        mBackupDir = backupDir;
    }
}
