/*
 * Handles a scheduled message whose send time has passed by reading its row at mUri and choosing
 * one of three outcomes. If the row's action_on_overdue is 1, or its send date is under five
 * minutes in the past, ScheduleService is asked to send it now. Otherwise, a row with cycle_type 2
 * or 3 is copied as a new row and ScheduleService's cycle action is started with the original send
 * date. Any other row has its status set to 2. In both non-send cases the overdue notification is
 * refreshed, and observers are notified after every pass.
 */
package com.caltelix.msg.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SqliteWrapper;

public class OverdueTransaction extends TimeTransaction {

	/**
	 * Column order must match the Overdue index constants below, because values are read by
	 * position.
	 */
	private static final String[] OVERDUE_PROJECTION = new String[] { "send_date",
		"action_on_overdue",
		"cycle_type",
		"body",
		"cycle_number"
	};

    /**
     * Column order must match the Copy index constants, because copyToOverdue reads every column
     * by position.
     */
    private static final String[] COPY_PROJECTION = new String[] {
    	"address",
    	"_id",
    	"recipients",
    	"body",
    	"date",
    	"send_date",
    	"priority",
    	"noti_type",
        "type",
        "cycle_number"
    };

	public OverdueTransaction(Context context, int serviceId, Uri uri, long aTime) {
		super(context, serviceId, uri, aTime);
	}

	/**
	 * The result of processOverdueMessage is not used, so process reports true even when the row
	 * is missing or unreadable.
	 */
	@Override
	public boolean process() {

		Context context = mContext;
		Uri uri = mUri;

        processOverdueMessage(context, uri);

        notifyObservers();
		return true;
	}

	/**
	 * Returns false when the uri is null, the query gives no cursor or no row, or reading throws;
	 * otherwise true after starting a send, a cycle step or a status update.
	 */
	private boolean processOverdueMessage(Context context, Uri overdueUri){

		if (overdueUri == null) {
			return false;
		} else{
	        Cursor cursor = SqliteWrapper.query(context, overdueUri,
	        		OVERDUE_PROJECTION, null, null, null);

	        if (cursor == null) {
	            return false;
	        } else {
	        	try {
	        		if (cursor.moveToFirst()) {
	        			long sendDate = cursor.getLong(Overdue.SEND_DATE);
	        			mSendTime = sendDate;
	        			int actionOnOverdue = cursor.getInt(Overdue.OVERDUE_SEND);
	        			int cycleType = cursor.getInt(Overdue.CYCLE_TYPE);

	        			long currentTime = System.currentTimeMillis();
	        			 // 5 minutes
	        			boolean overdueSend = actionOnOverdue == 1 ? true : false;
	        			// This is a five-minute grace window. With now = 1,000,000 ms the cutoff
	        			// is 700,000, so a send date of 750,000 is sent, while 650,000 is sent
	        			// only when action_on_overdue is 1.
	        			if (overdueSend
	        					|| (sendDate > currentTime - (5*60*1000))) {
	        			    Intent intent = new Intent(mContext, ScheduleService.class);
	        			    intent.setAction("com.caltelix.msg.timing.SEND_TIMING_MESSAGE_ACTION");
	        		        intent.setData(mUri);
	        		        // The send time handed on is the current time, not the missed schedule
	        		        // time.
	        		        intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", currentTime);
	        		        mContext.startService(intent);
	        				return true;
	        			} else {
	        				// A cycling row first gets a copy recording this missed run, then the
	        				// cycle action receives the original send date rather than now.
	        				if (cycleType == 2 || cycleType == 3) {
                                copyToOverdue(context, overdueUri);

	        					Intent intent = new Intent(mContext, ScheduleService.class);
	        		            intent.setAction("com.caltelix.msg.timing.PROCESS_CYCLE_ACTION");
	        		            intent.setData(mUri);
	        		            intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", sendDate);
	        		            mContext.startService(intent);
	        				} else {
	            				// A non-cycling row is marked in place with status 2, the same
	            				// status copyToOverdue gives its copies.
	            				ContentValues values = new ContentValues(1);
	            				values.put("status", 2);
	        		            SqliteWrapper.update(context, mUri, values, null, null);
	        				}

	        				ScheduleUtils.updateOverdueNotification(context);
	        			}
	        		} else{
	        			return false;
	        		}
	        	} catch (Exception e) {
				    e.printStackTrace();
				    return false;
				} finally {
					cursor.close();
				}
	        }
		}

		return true;
	}

	/**
	 * Re-queries the same row with the wider COPY_PROJECTION and inserts a new row into
	 * ScheduleMessage.CONTENT_URI. Returns the inserted uri, or null when there is no row or
	 * reading throws.
	 */
	private Uri copyToOverdue(Context context, Uri overdueUri){
        if (overdueUri == null) {
            return null;
        } else {
            Cursor cursor = SqliteWrapper.query(context, overdueUri,
                    COPY_PROJECTION, null, null, null);

            if (cursor == null) {
                return null;
            } else {
                try {
                    if (cursor.moveToFirst()) {
                        ContentValues values = new ContentValues(13);
                        values.put("address", cursor.getString(Copy.ADDRESS));
                        values.put("recipients", cursor.getString(Copy.RECIPIENT_IDS));
                        values.put("body", cursor.getString(Copy.BODY));
                        values.put("date", cursor.getLong(Copy.DATE));
                        values.put("send_date", cursor.getLong(Copy.SEND_DATE));
                        values.put("noti_type", cursor.getInt(Copy.NOTI_TYPE));
                        values.put("priority", cursor.getInt(Copy.PRIORITY));

                        // The copy gets action_on_overdue 0 and cycle_type 1, so if it is
                        // processed here later it never matches the cycle branch.
                        values.put("status", 2);
                        values.put("action_on_overdue", 0);
                        values.put("cycle_type", 1);
                        values.put("type", cursor.getInt(Copy.TYPE));
                        values.put("cycle_number", cursor.getInt(Copy.CYCLE_NUMBER));

                        return SqliteWrapper.insert(context,
                                ScheduleMessage.CONTENT_URI, values);
                    } else{
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

        return null;
	}

	/**
	 * Positions into OVERDUE_PROJECTION; the Copy class below does the same for COPY_PROJECTION.
	 */
	private final static class Overdue {
        static int SEND_DATE = 0;
        static int OVERDUE_SEND = 1;
        static int CYCLE_TYPE = 2;
        static int BODY = 3;
        static int CYCLE_NUMBER = 4;
	}

    private static final class Copy {
        static int ADDRESS = 0;
        static int _ID = 1;
        static int RECIPIENT_IDS = 2;
        static int BODY = 3;
        static int DATE = 4;
        static int SEND_DATE = 5;
        static int PRIORITY = 6;
        static int NOTI_TYPE = 7;
        static int TYPE = 8;
        static int CYCLE_NUMBER = 9;
    }
}
