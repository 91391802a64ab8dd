/*
 * Manages message backup folders on external storage and hands the SMS and MMS work to
 * MessagingBackupManager. getBackupList reads each package's summary.xml from both the old and the
 * new base folders. getBackupDir builds timestamped package folders, and each package keeps its
 * data in fixed sms and mms subfolders. The automatic backup path calls getBackupDir(0), so
 * backupSmsIncrease, backupWriteSummary and getAutoBackupData all use the same folder.
 * setAlarmToAutoIncrease reads the enable flag and the cycle preference, saves the next due time
 * and arms an alarm that broadcasts to MmsSystemEventReceiver. Most failures are logged or printed
 * and then swallowed rather than thrown.
 */
package com.caltelix.msg.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.transaction.MmsSystemEventReceiver;
import com.caltelix.msg.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BackupRestoreUtils {
	/**
	 * Legacy base folder: backups found here are still listed, but new package folders are only
	 * created under CALTELIX_BACKUP_DIR_NEW.
	 */
	public static final String CALTELIX_BACKUP_DIR_OLD = Environment
			.getExternalStorageDirectory() + "/caltelix_backup";
	public static final String CALTELIX_BACKUP_DIR_NEW = Environment
			.getExternalStorageDirectory() + "/CALTELIX/caltelix_msg";
	/**
	 * Returns summaries of every backup package whose summary.xml exists and is non-empty,
	 * gathered from both base folders; the result is empty, never null, when nothing is found.
	 */
	public static BackupAdapter.Data getBackupList(){
        ArrayList<Backup> backupInfo = new ArrayList<Backup>();
        String appBackupDir = CALTELIX_BACKUP_DIR_NEW;
        String appBackupDirOld = CALTELIX_BACKUP_DIR_OLD;
        File sdCardDirectory = new File(appBackupDir);
        File sdCardDirectoryOld = new File(appBackupDirOld);
        BackupAdapter.Data backupSummarys = new BackupAdapter.Data();
        // The new folder is created only when neither base folder exists; a missing folder makes
        // list() return null, which the checks below skip.
        if (sdCardDirectory.exists() || sdCardDirectoryOld.exists() || sdCardDirectory.mkdirs()) {
        	String[] files = sdCardDirectory.list();
        	String[] filesOld = sdCardDirectoryOld.list();
        	if(filesOld != null){
        		for(int i = 0; i < filesOld.length; i++){
        			Backup b = new Backup();
        			b.setBackupPkg(filesOld[i]);
        			b.setPath(CALTELIX_BACKUP_DIR_OLD);
        			backupInfo.add(b);
        		}
        	}
        	if(files != null){
        		for(int i = 0; i < files.length; i++){
        			Backup b = new Backup();
        			b.setBackupPkg(files[i]);
        			b.setPath(CALTELIX_BACKUP_DIR_NEW);
        			backupInfo.add(b);
        		}
        	}
        	// Entries are sorted by Backup's own ordering and then walked from last to first, so
        	// summaries are added in the reverse of that order.
        	if(backupInfo.size() != 0){
        		if(backupInfo.size() > 1){
        			Collections.sort(backupInfo);
        		}
        		int count = backupInfo.size();
        		String pkgName;
        		String path;
        		for(int i = count-1; i >= 0 ; i--){
        			pkgName = backupInfo.get(i).getBackupPkg();
        			path = backupInfo.get(i).getPath();
                    // Each entry name is taken as a package folder, e.g. the new base plus
                    // caltelix_msg_20140305090702 gives
                    // .../caltelix_msg_20140305090702/summary.xml; a plain file in the base folder
                    // has no such summary and is only logged.
                    File summaryFile = new File(path + File.separatorChar + pkgName
                            + File.separatorChar + "summary" + ".xml");
                    if (summaryFile.exists() && summaryFile.length() != 0) {
                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(summaryFile);
                            SummaryParser parser = new SummaryParser();
                            SummaryDesc desc = parser.parse(is);
                            backupSummarys.add(desc);
                        } catch (FileNotFoundException e) {
                            Log.e("BackupRestoreUtils", summaryFile + " failed to open");
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Log.e("BackupRestoreUtils", "the summary file does not exists");
                    }
        		}
        	}
        }
        return backupSummarys;
    }

    /**
     * Writes the automatic SMS backup into the fixed folder from getBackupDir(0), passing true as
     * isAutoIncrease.
     */
    public static void backupSmsIncrease(Context context) {
        String backupDir = getBackupDir(0);
        File f = new File(backupDir);
        backupSms(context, f, true);     
    }
    
    /**
     * The summary takes the build id from CommonLib as its version, the current time as its date,
     * smsCount as its count and "auto" as its description.
     */
    public static void backupWriteSummary(Context context, long backupTime, int smsCount) {
        String backupDir = getBackupDir(0);
        long date = System.currentTimeMillis();
        SummaryDesc summaryDesc = new SummaryDesc();
        summaryDesc.setSysVersion(String.valueOf(CommonLib.getBuildId(context)));
        summaryDesc.setDate(date);
        summaryDesc.setSmsCount(smsCount);
        summaryDesc.setDescription("auto");
        writeSummary(context, backupDir, summaryDesc);
    }
    
    /**
     * smsDir is made with mkdir, not mkdirs, so backupDir must already exist; if the sms folder
     * cannot be created, nothing is written and no error is reported.
     */
    public static void backupSms(Context context, File backupDir, boolean isAutoIncrease) {
        File smsDir = new File(backupDir.getPath() + File.separator + "sms");
        if(smsDir.exists() || smsDir.mkdir()){
        	String recoverFileName = smsDir.getPath() + File.separator
                    + "sms" + ".xml";  
            MessagingBackupManager backupManager = new MessagingBackupManager(context);
            backupManager.smsBackup(recoverFileName, isAutoIncrease);
        }
    }

    /**
     * Reads backupDir/sms/sms.xml without checking that it exists; how a missing file is handled
     * and what is posted to handler are left to MessagingBackupManager.
     */
    public static void restoreSms(Context context, File backupDir, Handler handler) {
        File smsDir = new File(backupDir.getPath() + File.separator + "sms");
        String recoverFileName = smsDir.getPath() + File.separator
                + "sms" + ".xml";
        MessagingBackupManager backupManager = new MessagingBackupManager(context);
        backupManager.smsRecover(recoverFileName, handler);
    }

    /**
     * Unlike the SMS path, the manager receives the mms folder itself and chooses the file names
     * inside it; restoreMms expects mms.xml there.
     */
    public static void backupMms(Context context, File backupDir) {
        File mmsDir = new File(backupDir.getPath() + File.separator + "mms");
        if(mmsDir.exists() || mmsDir.mkdir()){  
            MessagingBackupManager backupManager = new MessagingBackupManager(context);
            backupManager.mmsBackup(mmsDir);
        }
    }
    
    public static void restoreMms(Context context, File backupDir, Handler handler) {
        File mmsDir = new File(backupDir.getPath() + File.separator + "mms");
        String recoverFileName = mmsDir.getPath() + File.separator
                + "mms" + ".xml";
        MessagingBackupManager backupManager = new MessagingBackupManager(context);
        backupManager.mmsRecover(recoverFileName, handler);
    }
    
    /**
     * Directory name is "caltelix_msg_" plus a 14-digit local timestamp, e.g. 2014-03-05 09:07:02
     * gives caltelix_msg_20140305090702.
     */
    public static String getBackupDir(long currentTime){
    	// An existing folder is returned unchanged, so two calls for the same second share one
    	// folder; getBackupDir(0) formats the epoch in the local zone, e.g.
    	// caltelix_msg_19700101000000 under UTC.
    	String dir = CALTELIX_BACKUP_DIR_NEW + File.separator + "caltelix_msg" + "_"
                + getTimeStampForFilePath(currentTime);
        File f = new File(dir);
        if(!f.exists()){
            if (f.mkdirs()) {
                return dir;
            } else {
            	// If mkdirs fails, a plain file standing where either CALTELIX folder goes is
            	// deleted before one retry; the path is returned whether or not the retry succeeds.
            	cleanSDCardForCaltelix();
            	f.mkdirs();
            }
        } else {
            return dir;
        }
    	return dir;
    }
    
    /**
     * @see DateUtils
     */
    public static long getAutoBackupCycle(Context context) {
        // The cycle is stored as a string preference; a non-numeric value makes parseInt throw
        // NumberFormatException.
        SharedPreferences defPref = PreferenceHelper.getDefPref(context);
        String cycleStr = defPref.getString("pref_key_auto_backup_cycle", "0");
        int cycle = Integer.parseInt(cycleStr);
        long cycleTime = DateUtils.DAY_IN_MILLIS;
        // Values outside 0 to 2 keep the daily default; monthly is a flat 30 days, 2,592,000,000
        // ms, not a calendar month.
        switch (cycle) {
            case 0:
                // Daily
                cycleTime = DateUtils.DAY_IN_MILLIS;
                break;
            case 1:
                // Weekly
                cycleTime = DateUtils.WEEK_IN_MILLIS;
                break;
            case 2:
                // Monthly
                cycleTime = 30 * DateUtils.DAY_IN_MILLIS;
                break;
        }
        return cycleTime;
    }
    
    /**
     * Both spellings are checked because a plain file under either name can block mkdirs; only
     * non-directory entries are deleted, so existing folders and their backups are kept.
     */
    private static void cleanSDCardForCaltelix(){
    	String SDCardPath1 = Environment.getExternalStorageDirectory() + "/CALTELIX";
    	String SDCardPath2 = Environment.getExternalStorageDirectory() + "/caltelix";
        File sdCardDirectory1 = new File(SDCardPath1);
        File sdCardDirectory2 = new File(SDCardPath2);
        if(sdCardDirectory1.exists() && !sdCardDirectory1.isDirectory()){
        	sdCardDirectory1.delete();
        }
        if(sdCardDirectory2.exists() && !sdCardDirectory2.isDirectory()){
        	sdCardDirectory2.delete();
        }
    }

    private static String getTimeStampForFilePath(long currentTime) {
        StringBuilder ret = new StringBuilder("");
        // Fields are read in the device's default time zone.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(currentTime);
        // %4d pads with spaces, not zeros, so the stamp is 14 digits only for four-digit years.
        ret.append(String.format("%4d", date.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so March reads 2 and is written as 03.
        ret.append(String.format("%02d", date.get(Calendar.MONTH) + 1));
        ret.append(String.format("%02d", date.get(Calendar.DATE)));
        ret.append(String.format("%02d", date.get(Calendar.HOUR_OF_DAY)));
        ret.append(String.format("%02d", date.get(Calendar.MINUTE)));
        ret.append(String.format("%02d", date.get(Calendar.SECOND)));
        return ret.toString();
    }
    
    /**
     * Writes backupDir/summary.xml and stores backupDir in the caller's desc in place; a null desc
     * writes nothing, and write errors are only printed.
     */
    public static void writeSummary(Context context, String backupDir, SummaryDesc desc) {  
        // Write summary.xml  
        Log.d("BackupRestoreUtils", "writeSummary");
        String filePath = backupDir + File.separatorChar 
                + "summary" + ".xml";
        File summaryFile = new File(filePath);   
        SummaryParser parser = new SummaryParser();
        SummaryDesc summary = desc;
        if (summary != null) {
            try {
                summary.setBackupDir(backupDir);
                parser.write(summaryFile, summary);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The argument is used as a full path: null and missing paths are ignored, and an existing one
     * is handed to CommonLib.deleteDirectory.
     */
    public static void deleteBackupPkg(Context context, String backupPkgName) {
        if (backupPkgName != null) {
            File packagePath = new File(backupPkgName);
            if (packagePath.exists()) {
            	CommonLib.deleteDirectory(new File(backupPkgName));
            }
        }
    }
    
    /**
     * Schedules the alarm for the next automatic backup, if enabled.
     */
    public static synchronized void setAlarmToAutoIncrease(Context context) {
        SharedPreferences defPref = PreferenceHelper.getDefPref(context);
        // When the preference is off, nothing is scheduled and any alarm set earlier is left as it
        // is.
        if (defPref.getBoolean("pref_key_enable_auto_backup", false)) {         
            AlarmManager mAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent();
            intent.setClass(context, MmsSystemEventReceiver.class);
            intent.setAction("com.caltelix.msg.action.AUTO_BACKUP");
            // Each call uses the same receiver class, action and request code, so the
            // PendingIntent is equal each time and AlarmManager.set replaces the pending alarm
            // rather than adding another.
            PendingIntent p = PendingIntent.getBroadcast(context, 0,
                    intent, 4);
            long loseTime = getAutoBackupCycle(context);
            long nowTime = System.currentTimeMillis();
            // The next run counts from now, not from the previous due time, e.g. a weekly cycle at
            // T gives T + 604,800,000 ms.
            long startTime = nowTime + loseTime;
            PreferenceHelper.setNextIncreaseBackupDate(context, startTime);
            mAM.set(AlarmManager.RTC_WAKEUP, startTime, p);
            Log.i("BackupRestoreUtils",
                    "Next auto backup time is :  "
                            + DateUtils.formatDateTime(context, startTime, 0));
        }
    }
    
    /**
     * Reads the summary of the automatic backup package.
     */
    public static SummaryDesc getAutoBackupData(Context context) {
        // Returns null when the fixed folder has no summary.xml or it cannot be opened or read;
        // getBackupDir creates that folder if it is absent.
        SummaryDesc desc = null;
        String latestBackupDir = getBackupDir(0);
        File summaryFile = new File(latestBackupDir + File.separatorChar
                + "summary" + ".xml");
        if (summaryFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(summaryFile);
                SummaryParser parser = new SummaryParser();
                desc = parser.parse(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return desc;
    }
}
