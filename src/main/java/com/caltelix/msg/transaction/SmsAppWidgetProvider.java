/*
 * Drives a home-screen widget that shows one SMS at a time and lets the user page through the
 * list. reloadMessages queries the SMS provider into mCursor, filtered by the widget mode.
 * bindRemoteViews then fills a RemoteViews with the current row through bindCurrentMessageInfo,
 * wires its buttons through bindAction, and updateWidgets pushes the result to the widget host.
 * showPreviousMessage and showNextMessage move the cursor with wrap-around, and notifyChange
 * re-queries; all three first call hasAppWidgets, which stops SmsAppWidgetService when no widget
 * remains. The lifecycle callbacks start and stop that service and keep SmsAppWidgetConfigure's
 * stored ids in step.
 */
package com.caltelix.msg.transaction;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.SmsAppWidgetConfigure;

public class SmsAppWidgetProvider extends AppWidgetProvider {
    /**
     * Lazily created instance returned by getInstance, so the cursor and position survive between
     * calls made through it.
     */
    private static SmsAppWidgetProvider mInstance;

    /**
     * Query result for the current widget mode, sorted newest first; its row position is the
     * message being shown.
     */
    private Cursor mCursor;

    /**
     * Zero-based row last bound to the views; reloadMessages tries to return to it after a
     * re-query, and the counter text is built from it.
     */
    private int mPosition = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	Log.d("SmsAppWidgetProvider", "onUpdate()");
    	
    	Intent serviceIntent = new Intent(context, SmsAppWidgetService.class);
        context.startService(serviceIntent);
        
        for (int i = 0; i < appWidgetIds.length; i++) {
        	Log.d("SmsAppWidgetProvider", "size:" + appWidgetIds.length + " id:" + appWidgetIds[i]);
		}
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	Log.d("SmsAppWidgetProvider", "onDeleted()");
    	
    	// Removes the deleted ids from the configuration store, so hasAppWidgets no longer counts
    	// them.
    	SmsAppWidgetConfigure.deleteAppWidgetIds(context, appWidgetIds);
    }
    
    @Override
    public void onEnabled(Context context) {
    	Log.d("SmsAppWidgetProvider", "onEnabled()");
    	
    	Intent serviceIntent = new Intent(context, SmsAppWidgetService.class);
        context.startService(serviceIntent);
    }

    @Override
    public void onDisabled(Context context) {
    	Log.d("SmsAppWidgetProvider", "onDisabled()");
    	
    	Intent serviceIntent = new Intent(context, SmsAppWidgetService.class);
    	context.stopService(serviceIntent);
    	
    	SmsAppWidgetConfigure.clearAppWidgetIds(context);
    	
    	if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }
    
    /**
     * Counts both widgets the host reports and ids still held by the configuration store. As a
     * side effect, when neither has any, the service is stopped, so every navigation call can shut
     * the service down.
     */
    public boolean hasAppWidgets(Context context) {
    	Log.d("SmsAppWidgetProvider", "hasAppWidgets()");
    	
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SmsAppWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        boolean hasAppWidgets = false;
        if ((appWidgetIds.length > 0) || SmsAppWidgetConfigure.hasAppWidgetIds(context)) {
            hasAppWidgets = true;
        }

        if (!hasAppWidgets) {
            Intent serviceIntent = new Intent(context, SmsAppWidgetService.class);
            context.stopService(serviceIntent);
        }

        return hasAppWidgets;
    }
    
    public boolean notifyChange(Context context, int[] appWidgetIds) {
    	Log.d("SmsAppWidgetProvider", "notifyChange()");
    	
    	boolean status = false;

        // Because && binds tighter than ||, this reads hasAppWidgets OR (non-null and non-empty
        // ids). hasAppWidgets always runs first, including its service-stopping side effect.
        if (hasAppWidgets(context) || (appWidgetIds != null) && (appWidgetIds.length != 0)) {
            // A fresh query picks up new or deleted messages; on an empty result reloadMessages
            // has already drawn the empty state, so nothing more is drawn here.
            if (reloadMessages(context)) {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                		R.layout.appwidget_provider);
                
                if (bindRemoteViews(context, views)) {
                	if (updateWidgets(context, views, appWidgetIds)) {
                		status = true;
                    }
                }
            }
        }
        
        return status;
    }
    
    /**
     * Returns true only when the views were bound and pushed. On the first call, with no cursor
     * yet, it only loads the messages and returns false.
     */
    public synchronized boolean showPreviousMessage(Context context, int[] appWidgetIds) {
    	Log.d("SmsAppWidgetProvider", "showLastMessage()");
    	
        boolean status = false;
        
        if (hasAppWidgets(context)) {
            // No cursor yet: only load the messages
            if (mCursor == null) {
                // Reload task
                if (reloadMessages(context)) {
                }
            } 
            else {
                // Step back, wrap around to the last message, or reload
                if (mCursor.moveToPrevious() || mCursor.moveToLast() || reloadMessages(context)) {
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                    		R.layout.appwidget_provider);
                    if (bindRemoteViews(context, views)) {
                    	if (updateWidgets(context, views, appWidgetIds)) {
                    		status = true;
                        }
                    }
                } 
            }
        }
        
        return status;
    }
    
    /**
     * Mirror of showPreviousMessage; returns false on the first call, which only loads the cursor.
     */
    public synchronized boolean showNextMessage(Context context, int[] appWidgetIds) {
    	Log.d("SmsAppWidgetProvider", "showNextMessage()");
    	
        boolean status = false;
        
        if (hasAppWidgets(context)) {
            // No cursor yet: only load the messages
            if (mCursor == null) {
                // Reload task
                if (reloadMessages(context)) {
                }
            } 
            else {
                // Step forward, wrap around to the first message, or reload
                if (mCursor.moveToNext() || mCursor.moveToFirst() || reloadMessages(context)) {
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                    		R.layout.appwidget_provider);
                    
                    if (bindRemoteViews(context, views)) {
                    	if (updateWidgets(context, views, appWidgetIds)) {
                    		status = true;
                        }
                    }
                } 
            }
        }
        
        return status;
    }

    /**
     * Returns false and draws the empty state on every widget when the query yields no cursor or
     * no rows.
     */
    private synchronized boolean reloadMessages(Context context) {
    	Log.d("SmsAppWidgetProvider", "reloadMessages()");
    	
        boolean isLoaded = true;

        // The old cursor is closed before it is replaced, so each reload leaves only one cursor
        // open.
        if (mCursor != null) {
            mCursor.close();
        }

        String selection = null;
        String sortOrder = null;
        String mode = SmsAppWidgetConfigure.getWidgetMode(context);
        
        Log.d("SmsAppWidgetProvider", "mode:" + mode);
        // Type 1 is the inbox type in the SMS provider. Mode "0" shows unread received messages,
        // "1" shows all received messages, and "2" shows every type. Any other mode also leaves
        // the selection null and so behaves like "2".
        if ("0".equals(mode)) {
            selection = "type=1 and read=0";
        } 
        else if ("1".equals(mode)) {
            selection = "type=1";
        } 
        else if ("2".equals(mode)) {
            selection = null;
        }
        sortOrder = "date desc";

        Log.d("SmsAppWidgetProvider", "selection:" + selection + " sortOrder:" + sortOrder);
        ContentResolver contentResolver = context.getContentResolver();
        mCursor = contentResolver.query(Telephony.Sms.CONTENT_URI, null, selection, null,
                sortOrder);

        if (mCursor == null) {
            isLoaded = false;
            clearWidgetsState(context, null);
        } 
        else {
            // Keeps the user on the same row index after a re-query. Example: mPosition 5 with
            // only 3 rows returned fails here and falls back to row 0; zero rows fail both moves.
            if (!mCursor.moveToPosition(mPosition)) {
                if (mCursor.moveToFirst()) {
                	
                } else {
                    isLoaded = false;
                    clearWidgetsState(context, null);
                }
            }
        }
        return isLoaded;
    }

    /**
     * Draws the no-message layout. Passing null ids pushes it to every widget of this provider
     * through updateWidgets.
     */
    private boolean clearWidgetsState(Context context, int[] appWidgetIds) {
        boolean status = false;

        String mode = SmsAppWidgetConfigure.getWidgetMode(context);
        String strNoSMS = null;
        // The empty text depends on the mode: "no unread" only for mode "0", the general text
        // otherwise.
        if ("0".equals(mode)) {
            strNoSMS = context.getString(R.string.no_unread_messages);
        } 
        else {
            strNoSMS = context.getString(R.string.no_messages);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
        views.setTextViewText(R.id.contactor, "");
        views.setTextViewText(R.id.message, strNoSMS);
        views.setTextViewText(R.id.date, "");
        views.setTextViewText(R.id.counter, "");
        views.setViewVisibility(R.id.unread,View.GONE);
        views.setViewVisibility(R.id.unread_icon,View.GONE);
        // INVISIBLE hides the avatar while keeping its space in the layout; bindCurrentMessageInfo
        // makes it visible again.
        views.setViewVisibility(R.id.head, View.INVISIBLE);
        
        Intent composeIntent = new Intent(
        		"com.caltelix.msg.transaction.SmsAppWidgetService.COMPOSE_MESSAGE");
        // All PendingIntents share request code 1. Intents with different actions or data still
        // yield distinct PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras of one that
        // already exists.
        composeIntent.setClass(context, SmsAppWidgetService.class);
        PendingIntent composePendingIntent = PendingIntent
                .getService(context, 1, composeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.compose, composePendingIntent);
        
        Intent viewMsgIntent = new Intent("com.caltelix.msg.transaction.SmsAppWidgetService.VIEW_MESSAGES");
        viewMsgIntent.setClass(context, SmsAppWidgetService.class);
        PendingIntent viewMsgIntentPendingIntent = PendingIntent.getService(context, 1, viewMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Navigation does nothing while there are no messages
        PendingIntent nopending_intent = PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.down, nopending_intent);
        views.setOnClickPendingIntent(R.id.up, nopending_intent);
        
        Intent plusIntent = new Intent(
        		"com.caltelix.msg.transaction.SmsAppWidgetService.CALTELIX");
        plusIntent.setClass(context, SmsAppWidgetService.class);
        plusIntent.setData(null);
        
        PendingIntent plusPending_intent = PendingIntent
                .getService(context, 1, plusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With no current message, the middle and menu buttons send their actions with no message
        // URI.
        views.setOnClickPendingIntent(R.id.middle, plusPending_intent);
        
        
        Intent settingIntent = new Intent(
        		"com.caltelix.msg.transaction.SmsAppWidgetService.MENU");
        settingIntent.setClass(context, SmsAppWidgetService.class);
        settingIntent.setData(null);
        PendingIntent settingPending_intent = PendingIntent
                .getService(context, 1, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.delete, settingPending_intent);
        
        status = updateWidgets(context, views, appWidgetIds);
        
        return status;
    }

    /**
     * Records the cursor's position in mPosition before binding, so the counter and the next
     * reload use the row actually displayed. Returns false without a cursor or views.
     */
    private synchronized boolean bindRemoteViews(Context context, RemoteViews views) {
    	Log.d("SmsAppWidgetProvider", "bindRemoteViews()");
    	
        boolean status = false;
        
        if (mCursor != null) {
            if (views != null) {
                mPosition = mCursor.getPosition();
                if (bindCurrentMessageInfo(context, views, mCursor)) {
                    if (bindAction(context, views)) {
                        // Bind action succeed
                        status = true;
                    }
                }
            }
        }
        
        return status;
    }

    /**
     * Reads address, body, date and read flag from the current row of the given cursor, so the
     * cursor must already point at a valid row.
     */
    private synchronized boolean bindCurrentMessageInfo(Context context, RemoteViews views,
            Cursor cursor) {
        Log.d("SmsAppWidgetProvider", "bindCurrentMessageInfo()");
    	
        boolean status = false;

        if ((cursor != null) && (views != null)) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            // The SMS date column holds epoch milliseconds, which MessageUtils turns into display
            // text.
            String date = MessageUtils.formatTimeStampString(context, cursor.getLong(cursor
                    .getColumnIndex(Telephony.Sms.DATE)));
            int readed=cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ));

            Drawable defaultPic = context.getResources().getDrawable(R.drawable.widget_ic_contact_exist_df);
            Contact contact = Contact.get(address, false);
            Drawable rid= contact.getAvatar(context, defaultPic);
            // RemoteViews carries a Bitmap, not a Drawable, so the avatar drawable is unwrapped to
            // its bitmap.
            Bitmap bitmap = ((BitmapDrawable)rid).getBitmap();
            
            views.setImageViewBitmap(R.id.head, bitmap);
            views.setTextViewText(R.id.contactor, Contact.get(address, true).getName());
            views.setTextViewText(R.id.message, MessageUtils.getSmileText(body));
            views.setTextViewText(R.id.date, date);
            views.setViewVisibility(R.id.head, View.VISIBLE);
            
            // A read value of 0 marks the message as unread and shows the unread badge.
            if(readed==0)
            views.setViewVisibility(R.id.unread_icon,View.VISIBLE);
            else
            views.setViewVisibility(R.id.unread_icon,View.GONE);
            
            // Evaluation runs left to right, so mPosition + 1 is numeric before the string joins.
            // Example: position 0 of 12 rows gives "1/12".
            String number = mPosition + 1 + "/" + cursor.getCount();
            // Position -1 means the cursor is before its first row; the counter is then left
            // blank.
            views.setTextViewText(R.id.counter, mPosition > -1 ? number : "");
            status = true;
        }

        return status;
    }

    /**
     * Reads _id, address and thread_id from mCursor itself, not from a parameter, so the cursor
     * must be positioned on the bound row. Returns false only when views is null.
     */
    private synchronized boolean bindAction(Context context, RemoteViews views) {
        Log.d("SmsAppWidgetProvider", "bindAction()");
    	
        boolean status = true;

        if (views == null)
            status = false;
        else
        {
            // Next action bind
            Intent nextIntent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.NEXT_MESSAGE");
            nextIntent.setClass(context, SmsAppWidgetService.class);
            PendingIntent nextPendingIntent = PendingIntent
                    .getService(context, 1, nextIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // In the layout, the down button advances to the next message and the up button goes
            // to the previous one.
            views.setOnClickPendingIntent(R.id.down, nextPendingIntent);

            // Previous action bind
            Intent previousIntent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.LAST_MESSAGE");
            previousIntent.setClass(context, SmsAppWidgetService.class);
            PendingIntent previousPendingIntent = PendingIntent.getService(context, 1, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.up, previousPendingIntent);
            
            long msgId = mCursor.getLong(mCursor.getColumnIndex("_id"));
            String address = mCursor.getString(mCursor.getColumnIndex("address"));
            Intent RPintent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.REPLY_MESSAGE");
            RPintent.setClass(context, SmsAppWidgetService.class);
        	// The message URI as data makes this PendingIntent distinct per message; the address
        	// extra tells the service whom to reply to.
        	RPintent.setData(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId));
        	RPintent.putExtra("address", address);
        	PendingIntent RPintentPending_intent = PendingIntent.getService(context, 1, RPintent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.compose, RPintentPending_intent);
            
            Intent ctintent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.CONTACT");
            ctintent.setClass(context, SmsAppWidgetService.class);
            // The tel: URI built from the sender address is attached to both the avatar and the
            // contact name.
            ctintent.setData(Uri.parse("tel:" + address));
            PendingIntent ctintentPending_intent = PendingIntent.getService(context, 1, ctintent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.head, ctintentPending_intent);
            views.setOnClickPendingIntent(R.id.contactor, ctintentPending_intent);
            
            long thid = mCursor.getLong(mCursor.getColumnIndex("thread_id"));
            Intent middleIntent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.CALTELIX");
            middleIntent.setClass(context, SmsAppWidgetService.class);
            // The row's thread_id is passed through ThreadSummary.getOrCreateThreadId before it
            // goes to the service as "threadId".
            middleIntent.putExtra("threadId", ThreadSummary.getOrCreateThreadId(context, thid));
            middleIntent.setData(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId));
            
        	PendingIntent mPending_intent = PendingIntent
                    .getService(context, 1, middleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.middle, mPending_intent);
        	
            Intent settingIntent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.MENU");
            settingIntent.setClass(context, SmsAppWidgetService.class);
            // The menu action carries the same message URI and address as the reply action, so the
            // service can act on the shown message.
            settingIntent.setData(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId));
            settingIntent.putExtra("address", address);
            PendingIntent settingPending_intent = PendingIntent
                    .getService(context, 1, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.delete, settingPending_intent);
            
            String strContact = mCursor.getString(mCursor.getColumnIndex("address"));
            Intent caltelixIntent = new Intent(
            		"com.caltelix.msg.transaction.SmsAppWidgetService.VIEW_MESSAGE");
            caltelixIntent.setClass(context, SmsAppWidgetService.class);
            caltelixIntent.putExtra("address", strContact);
            
            PendingIntent viewMsgIntentPendingIntent = PendingIntent.getService(context, 1, caltelixIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return status;
    }

    /**
     * With explicit ids only those widgets are updated; with null ids every widget of this
     * provider is updated through its ComponentName. Returns false only when both ids and views
     * are null.
     */
    public boolean updateWidgets(Context context, RemoteViews views, int[] appWidgetIds) {
    	Log.d("SmsAppWidgetProvider", "updateWidgets()");
    		
        boolean status = false;
        
        if ((appWidgetIds != null) || (views != null)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetIds != null) {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            } 
            else {
                ComponentName thisWidget = new ComponentName(context, SmsAppWidgetProvider.class);
                appWidgetManager.updateAppWidget(thisWidget, views);
            }
            
            status = true;
        }
        
        return status;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SmsAppWidgetProvider getInstance() {
        if (mInstance == null) {
            mInstance = new SmsAppWidgetProvider();
        }
        return mInstance;
    }
}
