/*
 * Sets the shared log path fields so a new log writes to the SMS subdirectory with the SMSLog_
 * file prefix.
 */
package com.caltelix.msg.log;

import com.caltelix.msg.ui.MessageUtils;

import java.io.File;

public class SMSLog extends MessagingLog {
    
    @Override
    protected void initConstants() {
        LOG_FILE_DIR = "SMS";
        LOG_FILE_ABSOLUTE_PATH = MessageUtils.CALTELIX_MSG_DIR + File.separator + "log" + File.separator + LOG_FILE_DIR;
        LOG_FILE_PREFIX = "SMSLog_";
    }

}
