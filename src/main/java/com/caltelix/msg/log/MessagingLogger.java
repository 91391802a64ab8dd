/*
 * Holds one process-wide log per message kind in public static fields. getMMSLog creates the MMS
 * log on first use, and releaseSMSLog closes and clears the SMS one.
 */
package com.caltelix.msg.log;

/**
 * Holds the shared messaging log instances.
 *
 */
public class MessagingLogger {
    public static MMSLog mMMSLog = null;
    public static SMSLog mSMSLog = null;
    public static VoiceMailLog mVoiceMailLog = null;

    public static MessagingLog getMMSLog() {
        if (mMMSLog == null) {
            mMMSLog = new MMSLog();
        }
        return mMMSLog;
    }

    public static void releaseSMSLog() {
        if (mSMSLog != null) {
            mSMSLog.release();
            mSMSLog = null;
        }
    }

}
