/*
 * Writes timestamped text lines to a file of its own in a log directory on external storage, and
 * keeps that directory small. Subclasses pick the directory and file prefix by overriding
 * initConstants. The constructor calls it first, because the static helpers read the path fields
 * it sets. It then resolves or creates the directory, deletes the oldest entry when five or more
 * exist, and opens a PrintWriter. putLog appends through that writer, and release closes it.
 */
package com.caltelix.msg.log;

import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessagingLog {
    
    /**
     * These path fields are static, so every subclass shares them. Each constructor call
     * overwrites them with its own class's values, and the static helpers see whichever values
     * were set last.
     */
    protected static String LOG_FILE_DIR;
    protected static String LOG_FILE_ABSOLUTE_PATH;
    protected static String LOG_FILE_PREFIX = "MessagingLog_";
    public static final String CALTELIX_LOG_ROOT_DIR_ABSOLUTE_PATH = MessageUtils.CALTELIX_MSG_DIR + File.separator + "log" + File.separator;

    protected String mLogFilePath;
    protected StringBuilder mLogFileName;
    protected File mLogFile;
    protected PrintWriter mPrintWriter;

    protected void initConstants() {
        LOG_FILE_DIR = "testing";
        LOG_FILE_ABSOLUTE_PATH = MessageUtils.CALTELIX_MSG_DIR + File.separator + "log" + File.separator + LOG_FILE_DIR;
        LOG_FILE_PREFIX = "MessagingLog_";
    }

    /**
     *
     * @return the absolute path of the created/existing log file dir, null on fail
     */
    protected static String getOrCreateLogFileDir() {
        // A path that already exists is returned without checking that it is a directory.
        String desiredLogFileDir = LOG_FILE_ABSOLUTE_PATH;
        if (!CommonLib.isExternalStorageAvalible()) {
            Log.e("MessagingLog", "External Storage not available!");
            return null;
        }
        File fDir = new File(desiredLogFileDir);
        if(!fDir.exists()) {
            if(!fDir.mkdirs()) {
                Log.e("MessagingLog", "mkdir fails! Log File Dir will not exist!");
                desiredLogFileDir = null;
            }
        }
        return desiredLogFileDir;
    }

    /**
     *
     * @param logFileDir the absolute path of the log file dir
     * @return the total count of entries in the logFileDir dir, -1 for failure case.
     */
    protected static int getLogFileCnt(String logFileDir) {
        // Returns -1 when storage is unavailable or the path is not an existing directory.
        // Subdirectories count as entries too.
        int result = -1;
        if (!CommonLib.isExternalStorageAvalible()) {
            Log.e("MessagingLog", "External Storage not available!");
            return result;
        }
        File f = new File(logFileDir);
        if (f.exists() && f.isDirectory()) {
            String[] children = f.list();
            if (children != null) {
                result = children.length;
            } else {
                result = 0;
            }
        }
        return result;
    }
    
    /**
     * 
     * @param logFileDirFullPath the absolute path of the log file dir
     * @return <b>false</b> if the deletion fails
     */
    protected static boolean deleteOldestLogFile(String logFileDirFullPath) {
        boolean result = false;
        if(TextUtils.isEmpty(logFileDirFullPath)) {
            Log.e("MessagingLog", "The dir is empty!");
            return result;
        }
        File fOldest = findOldestFileInDir(logFileDirFullPath);
        if(fOldest == null) {
            Log.e("MessagingLog", "The oldest file not found!");
            return result;
        } else {
            if(!fOldest.exists()) {
                Log.e("MessagingLog", "dir not exist!");
                return result;
            } else {
                result = deleteLogFile(fOldest);
            }
        }
        return result;
    }
    
    /**
     * Keeps the first entry whose lastModified is strictly earlier, so ties go to the entry listed
     * first. With times 300, 100, 200, the entry at index 1 is returned. Directories are
     * candidates as well.
     */
    private static File findOldestFileInDir(String logFileDir) {
        File fOldest = null;
        File[] filesInDir = null;
        if(TextUtils.isEmpty(logFileDir)) return fOldest;
        
        File fd = new File(logFileDir);
        if(!fd.exists()) {
            Log.e("MessagingLog", "dir not exist!");
            return fOldest;
        }
        filesInDir = fd.listFiles();
        if(filesInDir.length == 0) return fOldest;
        else if(1 == filesInDir.length) {
            fOldest = filesInDir[0];
        } else {
            fOldest = filesInDir[0];
            Date dateFOldest = new Date(fOldest.lastModified());
            Date dateNext = null;
            for(int i = 1; i < filesInDir.length; i++) {
                File fNext = filesInDir[i];
                dateNext = new Date(fNext.lastModified());
                Log.v("MessagingLog", fNext.getName());
                if(dateNext.before(dateFOldest)) {
                    dateFOldest = dateNext;
                    fOldest = fNext;
                }
            }
        }
        
        return fOldest;
    }
    
    /**
     * Only regular files are deleted. If a directory is picked as oldest, this returns false and
     * nothing is removed.
     */
    private static boolean deleteLogFile(File f) {
        boolean result = false;
        if(!f.exists()) {
            Log.e("MessagingLog", "File not exists!");
        } else {
            if(!f.isFile()) Log.e("MessagingLog", "Not a file!");
            else {
                result = f.delete();
            }
        }
        return result;
    }

    /**
     * Deletes at most one entry per call. With five existing entries, the oldest goes and the new
     * file brings the count back to five, while seven existing entries still end as seven. A first
     * count of -1 falls through to the recount, which also returns -1 and stops before deleting.
     */
    protected void ensureLogFileDirNotExceed(String logfileDir) {
        int logCnt = getLogFileCnt(logfileDir);
        if(logCnt >= 0 && logCnt < 5) return;
        // the log dir could not be created, nothing to clean up
        if(mLogFilePath == null) return;
        logCnt = getLogFileCnt(mLogFilePath);
        if(logCnt < 5) return;
        boolean test = deleteOldestLogFile(mLogFilePath);
        Log.v("MessagingLog", "file deleted?: " + String.valueOf(test));
    }

    protected void closeLogFile() {
        if (mPrintWriter != null) {
            try {
                mPrintWriter.flush();
                mPrintWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        closeLogFile();
    }

    /**
     *
     * @param format e.g. "yyyyMMddHHmmssSSS"
     * @return the timestamp
     */
    protected static String getDateFormatOutput(long timeMillis, String format) {
        Date date = new Date(timeMillis);
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
        // It uses the default locale and time zone.
        SimpleDateFormat SDF = new SimpleDateFormat(format);
        return SDF.format(date);
    }

    protected static String getTimeStamp() {
        // Millisecond precision, 17 digits, used at the start of every putLog line.
        return getDateFormatOutput(System.currentTimeMillis(),
                "yyyyMMddHHmmssSSS");
    }
    
    public MessagingLog() {
        this(System.currentTimeMillis());
    }
    
    public MessagingLog(long timeMillis) {
        initConstants();
        // Must follow initConstants, since it reads LOG_FILE_ABSOLUTE_PATH.
        mLogFilePath = MessagingLog.getOrCreateLogFileDir();

        // log file section
        ensureLogFileDirNotExceed(MessagingLog.LOG_FILE_ABSOLUTE_PATH);
        // Pruning has already run, so the new file is never counted or chosen as oldest. With no
        // directory, no file or writer is made and putLog does nothing.
        if (mLogFilePath != null) {
            mLogFileName = new StringBuilder(LOG_FILE_PREFIX);
            // Second-precision suffix of 14 digits. Two logs created in the same second share one
            // file, which PrintWriter truncates when it opens it.
            mLogFileName.append(MessagingLog.getDateFormatOutput(timeMillis,
                    "yyyyMMddHHmmss"));
            mLogFile = new File(mLogFilePath + File.separator + mLogFileName);
            try {
                mLogFile.createNewFile();
                mPrintWriter = new PrintWriter(mLogFile);
            } catch (IOException e) {
                e.printStackTrace();
                // mPrintWriter stays null here, so later putLog calls are ignored.
                release();
                return;
            }
            Log.v("MessagingLog",
                    Integer.toString(getLogFileCnt(mLogFilePath)));
        }
    }
    
    public void putLog(String tagString, String logMessage) {
        if(mPrintWriter != null) {
            try {
                StringBuilder sb = new StringBuilder();
                // Each line reads "timestamp: tag/message" followed by a newline.
                sb.append(getTimeStamp() + ": ");
                sb.append(tagString + "/");
                sb.append(logMessage + "\n");
                mPrintWriter.write(sb.toString());
                mPrintWriter.flush(); // write the content into the file in real-time.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
