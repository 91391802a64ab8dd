/*
 * Sends one text message to one address as a multipart SMS. The destination is first rewritten: it
 * is routed through the configured email gateway, or it has its spaces removed. The body is then
 * split into parts, and the stored message is moved to the outbox. Next, one sent intent per part
 * and an optional delivery intent are built before the parts go to SmsManager. On two specific
 * build numbers a nine-argument sendMultipartTextMessage found by reflection is tried first, with
 * the standard call as the fallback. Failures at each stage surface as MmsException.
 */
package com.caltelix.msg.transaction;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.msg.MmsConfig;
import com.caltelix.msg.common.Common;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsSingleRecipientSender extends SmsMessageSender {
    /**
     * When true, a delivery-report intent is built for the last part only, so a multipart message
     * yields at most one delivery broadcast.
     */
    private final boolean mRequestDeliveryReport;
    /**
     * Not final: sendMessage overwrites it with the gateway address or the space-stripped number,
     * so after a send it holds the address actually used.
     */
    private String mDest;
    private Uri mUri;

    public SmsSingleRecipientSender(Context context, String dest, String msgText, long threadId,
            boolean requestDeliveryReport, Uri uri) {
        // The superclass gets null for its destination list; this sender keeps its single address
        // in mDest instead.
        super(context, null, msgText, threadId);
        mRequestDeliveryReport = requestDeliveryReport;
        mDest = dest;
        mUri = uri;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {
        // Send a single message.
        if (mMessageText == null || mDest == null) {
            throw new MmsException("Null message body or have multiple destinations.");
        }
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messages = null;
        if (MmsConfig.getEmailGateway() != null &&
            (Telephony.Mms.isEmailAddress(mDest) || MessageUtils.isAlias(mDest))) {
            String msgText;
            msgText = mDest + " " + mMessageText;
            mDest = MmsConfig.getEmailGateway();
            messages = smsManager.divideMessage(msgText);
        } else {
            messages = smsManager.divideMessage(mMessageText);
            // remove spaces in destination number
            mDest = mDest.replaceAll(" ", "");
        }
        
        int messageCount = messages.size();

        if (messageCount == 0) {
            // Don't try to send an empty message.
            throw new MmsException("SmsMessageSender.sendMessage: divideMessage returned " +
                    "empty messages. Original message is \"" + mMessageText + "\"");
        }
        // The move happens before any part is handed off, and a failed move throws, so no SMS is
        // sent for a message that did not reach the outbox.
        if (!Common.moveMessageToFolder(mContext, mUri, Telephony.Sms.MESSAGE_TYPE_OUTBOX, 0)) {
            throw new MmsException("SmsMessageSender.sendMessage: couldn't move message " +
                                        "to outbox: " + mUri);
        }

        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        // Each part gets its own sent intent, but only the last carries mUri and SendNextMsg=true.
        // With three parts, parts 0 and 1 get data-less intents with SendNextMsg false, and part 2
        // gets mUri with true.
        for (int i = 0; i < messageCount; i++) {
            if (mRequestDeliveryReport && (i == (messageCount-1))) {
                // Set in last deliveryIntents for multi-part sms
                deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0,
                        new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", mUri,
                                mContext, MessageStatusReceiver.class), 0));
            }
            Intent intent = new Intent("com.caltelix.msg.transaction.MESSAGE_SENT",
                    mUri,
                    mContext,
                    SmsReceiver.class);
            if (i == messageCount -1) {
                intent.putExtra("SendNextMsg", true);
            } else {
                intent = new Intent("com.caltelix.msg.transaction.MESSAGE_SENT",
                        null, mContext, SmsReceiver.class);
                intent.putExtra("SendNextMsg", false);
            }
            sentIntents.add(PendingIntent.getBroadcast(mContext, 0, intent, 0));
        }

        try{
			// Only these two build numbers take the reflection path; any exception there is logged
			// and the standard multipart send is tried instead.
			if(isGTI9100XXLPQ() || isGTI9100ZSLPE())
			{
				try{
					sendMessageGTI9100ICS(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.e("SmsSingleRecipientSender", " sendMessageGTI9100ICS FAILED, try default sender");
					smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
				}
			}else{
				smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
			}
        } catch (Exception ex) {
            throw new MmsException("SmsMessageSender.sendMessage: caught " + ex +
                                       " from SmsManager.sendTextMessage()");
        }
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            log("sendMessage: address=" + mDest + ", threadId=" + mThreadId +
                    ", uri=" + mUri + ", msgs.count=" + messageCount);
        }
        // Success always returns false here; failures are reported by throwing instead.
        return false; 
    }

    private void log(String msg) {
        Log.d("Mms", "[SmsSingleRecipientSender] " + msg);
    }

    /**
     * Compares the build number from CommonLib to one fixed string, ignoring case; a null build
     * number yields false, because equalsIgnoreCase accepts null.
     */
    public static boolean isGTI9100XXLPQ()
	{
		boolean bReturn = false;
		String strBuildNumber = CommonLib.getBuildNumberOfAboutPhone();
		if("IML74K.XXLPQ".equalsIgnoreCase(strBuildNumber))
			bReturn = true;
		return bReturn;
	}
	
	public static boolean isGTI9100ZSLPE()
	{
		boolean bReturn = false;
		String strBuildNumber = CommonLib.getBuildNumberOfAboutPhone();
		if("IML74K.ZSLPE".equalsIgnoreCase(strBuildNumber))
			bReturn = true;
		return bReturn;
	}

	// Calls the vendor-specific nine-argument sendMultipartTextMessage via reflection.
	public void sendMessageGTI9100ICS(String destinationAddress, String scAddress, ArrayList<String> texts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) throws Exception {
		SmsManager smsManager = SmsManager.getDefault();

		Class<?> ownerClass = smsManager.getClass();
		// getMethod needs these parameter types to match exactly, primitives included, or it
		// throws NoSuchMethodException, which reaches the caller's fallback.
		Class<?>[] args = new Class[]{String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, boolean.class, int.class, int.class, int.class};


		Method method = ownerClass.getMethod("sendMultipartTextMessage", args);
		// The three extra trailing parameters receive false and three zeros.
		method.invoke(smsManager, destinationAddress, scAddress, texts, sentIntents, deliveryIntents, false, 0, 0, 0);
	}
	
	
}
