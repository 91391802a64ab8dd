/*
 * Handles a scheduled message row when its timed transaction fires. It reads the row's cycle
 * settings; a repeating row gets its next send date computed, stored and handed back to
 * ScheduleService for timing, and a non-repeating row is deleted. The context and URI come from
 * the superclass. process notifies observers and returns true whatever processCycle reports.
 */
package com.caltelix.msg.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SqliteWrapper;

public class CycleTransaction extends TimeTransaction {
        /**
         * Column order here must match the indexes in Cycle; reordering one without the other
         * makes every cursor read pick up the wrong column.
         */
        private static final String[] CYCLE_PROJECTION = new String[] {
            "type",
            "cycle_unit",
            "cycle_period",
            "cycle_number",
            "send_date",
            "day_of_month",
            "cycle_type",
            "first_date"
        };
    	
	public CycleTransaction(Context context, int serviceId,
			Uri uri, long startTime) {
		super(context, serviceId, uri, startTime);
	}

	@Override
	public boolean process() {
		// The result of processCycle is not passed on, so observers are notified after success,
		// failure and a null URI alike.
		processCycle(mContext,mUri);
		notifyObservers();
		return true;
	}
	private boolean processCycle(Context context, Uri contentUri) {
		Log.v("CycleTransaction", "processCycle() uri:" + contentUri);        
		if (contentUri == null) {
            return false;
        }
        // No selection is given, so every row behind the URI is returned, but only the first row
        // is read.
        Cursor cursor = SqliteWrapper.query(context, contentUri, CYCLE_PROJECTION, null, null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                	int type = cursor.getInt(Cycle.TYPE);
            		int cycleType = cursor.getInt(Cycle.CYCLE_TYPE);
            		int cycleUnit = cursor.getInt(Cycle.CYCLE_UNIT);
            		int cycleNumber = cursor.getInt(Cycle.CYCLE_NUMBER);
            		long firstDate = cursor.getLong(Cycle.FIRST_DATE);
                    // Type 1 rows are rescheduled or deleted, type 2 rows succeed with no change,
                    // and any other type falls through to false.
                    if(type == 1) {
                    	// Repeating cycle types get rescheduled; any other type is removed.
                    	if (cycleType == 2
                        		|| (cycleType == 3)) {		
                        	// The next time is derived from the stored first date plus the cycle
                        	// unit and number, not from the previous send date.
                        	long nextSendDate = ScheduleUtils.calculateNextSendTime(firstDate, cycleUnit,
                                 cycleNumber);
                        	ContentValues values = new ContentValues(1);
                        	values.put("send_date", nextSendDate);
                        	// The update is limited to the row whose _id equals the URI's last
                        	// path segment.
                        	int rows = SqliteWrapper.update(context, contentUri, values,
                        			"_id="+contentUri.getLastPathSegment(),null);
                        	Log.v("CycleTransaction", "processCycle() update next send date rows:" + rows + 
                        			"nextSendDate:" + nextSendDate + " cur:" + System.currentTimeMillis());
                        	// The service is started with the new time even when the update
                        	// changed no rows, while the return value still reflects that count.
                        	Intent service = new Intent(mContext, ScheduleService.class);
                            service.setAction("com.caltelix.msg.timing.TIMING_ACTION");
                            service.setData(contentUri);
                            service.putExtra("com.caltelix.msg.schedule.SEND_TIME", nextSendDate);
                            mContext.startService(service);
                        	return rows > 0;
                   	 } else {
                   		// Success means at least one row was removed.
                   		int rows = SqliteWrapper.delete(context, contentUri, null, null);
                        return rows > 0;
                   	 }
                   } else if(type == 2) {
                	   return true;
                   }
                }
            } catch (Exception e){
            	// Any exception, for example a bad column read, is printed and the method returns
            	// false; the finally block still closes the cursor on every path, including the
            	// early returns.
            	e.printStackTrace();
            }
            finally {
                cursor.close();
            }
        }
        return false;
    }
	/**
	 * Column positions within CYCLE_PROJECTION, used as cursor indexes.
	 */
	private static final class Cycle {
        static int TYPE = 0;
        static int CYCLE_UNIT= 1;
        static int CYCLE_PERIOD = 2;
        static int CYCLE_NUMBER = 3;
        static int SEND_DATE = 4;
        static int DAY_OF_MONTH = 5;
        static int CYCLE_TYPE = 6;
        static int FIRST_DATE = 7;
    }
}
