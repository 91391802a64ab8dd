/*
 * Routes incoming SMS broadcasts. A batch whose first part CommonLib.isVoiceMail accepts is
 * dropped. Parts arriving while BackupActivity.sIsRecovering is set are cached for later.
 * Everything else, including an intent with no parsed parts, goes to onReceiveWithPrivilege.
 */
package com.caltelix.msg.transaction;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.caltelix.msg.backup.BackupActivity;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;

public class PrivilegedSmsReceiver extends SmsReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.i("PrivilegedSmsReceiver", "OnReceive");
       
		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		
		if (msgs != null && msgs.length > 0) {

		    if (CommonLib.isVoiceMail(msgs[0])) {		    	
		    	return;
		    }
		    
		    // If we are in recovering state, we cache all incoming sms for further processing
		    if (BackupActivity.sIsRecovering) {
		        for (SmsMessage msg : msgs) {
		            BackupActivity.sCacheMsgs.add(msg);
		        }
		        
		        MessageUtils.disableOtherSmsNotification(true, this);
		        
		        return;
		    }
		}
		
        onReceiveWithPrivilege(context, intent, true);
        
        // After normal handling, the flag comes from the stored setting, whereas the recovery path
        // above forces it to true.
        MessageUtils.disableOtherSmsNotification(MessageUtils.isDisableOtherNotification(context), this);
    }
}
