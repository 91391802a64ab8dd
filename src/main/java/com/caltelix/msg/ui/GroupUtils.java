/*
 * Builds the data for group SMS views: getData reads one thread summary from the MessageSummary
 * provider and keeps only failed or sent rows. GroupList merges rows by date into GroupItems, each
 * splitting its addresses into sent and unsent lists. startSentRicipentsActivity passes one
 * GroupItem and its thread to GroupMessageTab as intent extras.
 */
package com.caltelix.msg.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.util.Log;

import com.caltelix.msg.provider.MessageSummary;

import java.util.ArrayList;

final class GroupUtils {

    /**
     * Column order must match the positions in Index.
     */
    static String[] PROJECTION = new String[] {
        "address",                  "text_body",               "date",       "msg_box"
    };
    static class Index{
        static int ADDRESS = 0;
        static int BODY = 1;
        static int DATE = 2;
        static int BOX = 3;
    }
    
    /**
     * Extra keys must match those GroupMessageTab reads; selectSentMsg picks which tab opens
     * first.
     */
    static void startSentRicipentsActivity(Context context, GroupItem item, long threadId, boolean selectSentMsg){
        Intent intent = new Intent(context, GroupMessageTab.class);
        intent.putStringArrayListExtra("sentRecipents", item.mSentRicipients);
        intent.putStringArrayListExtra("failingRecipients", item.mUnsentRicipients);
        intent.putExtra("body", item.mBody);
        intent.putExtra("showSent", selectSentMsg);
        intent.putExtra("threadId", threadId);
        intent.putExtra("date", item.mDate);
        context.startActivity(intent);
    }
    
    /**
     * Returns an empty list without querying when the id is below 1. The cursor is closed in
     * finally even if reading fails.
     */
    static GroupList getData(Context context, long threadSummaryId){
        GroupList groupList = new GroupList();
        if (threadSummaryId < 1) {
            return groupList;
        }
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        final String selection = "type=1 AND thread_id=" + threadSummaryId;
        try {
            cursor = resolver.query(MessageSummary.CONTENT_URI,
                                             PROJECTION, 
                                             selection, 
                                             null,
                                             null);
            if(null != cursor){
                while(cursor.moveToNext()){ 
                    MessageItem item = new MessageItem();
                    item.mAddress = cursor.getString(Index.ADDRESS);
                    item.mBody = cursor.getString(Index.BODY);
                    item.mDate = cursor.getLong(Index.DATE);
                    item.mBox = cursor.getInt(Index.BOX);
                    // Rows in any other box are skipped, so every GroupItem comes from failed or
                    // sent rows only.
                    if(item.mBox == Sms.MESSAGE_TYPE_FAILED || item.mBox == Sms.MESSAGE_TYPE_SENT){
                        groupList.add(item);
                    }
                }
                Log.v("GroupMessageAdapter", "getData() datas:" + groupList.toString());
            }
        } finally {
            if(null != cursor){
                cursor.close();
            }
        }
        return groupList;
    }
    
    @SuppressWarnings("serial")
    public static final class GroupList extends ArrayList<GroupItem> {
        /**
         * Merges into an existing item with the same date, since equals compares dates only, and
         * otherwise appends a new one. It returns true in both cases. For example, rows (A, sent,
         * D) and (B, failed, D) become one item with sent [A] and unsent [B].
         */
        public boolean add(MessageItem item) {
            GroupItem target = new GroupItem(item);
            boolean ret = false;
            for(GroupItem ogi : this){
                if(ogi.equals(target)){
                    ogi.concat(target);
                    ret = true;
                    break;
                }
            }
            
            if(!ret){
                Log.v("GroupMessageAdapter", "GroupList.add(MessageItem) item:" + target.toString());
                ret = super.add(target);
            }
            
            return ret;
        }
        
    }
    
    /**
     * One provider row as read by getData; mDate -1 and mBox 0 mark unread fields.
     */
    public static final class MessageItem{
        String mAddress = null;
        String mBody = null;
        long   mDate = -1;
        int    mBox = 0;
        
        @Override
        public String toString() {
            return "MessageItem [mAddress=" + mAddress + ", mBody=" + mBody + ", mDate=" + mDate + ", mBox=" + mBox + "]";
        }

    }
    
    /**
     * One group message: shared body and date plus addresses split by outcome.
     */
    public static final class GroupItem {
        ArrayList<String> mSentRicipients = new ArrayList<String>();
        ArrayList<String> mUnsentRicipients = new ArrayList<String>();  
        String mBody = null;
        long   mDate = -1;
        
        public GroupItem(){}

        public GroupItem(MessageItem item) {
            mBody = item.mBody;
            mDate = item.mDate;
            // An address goes to unsent for a failed box and to sent for a sent box; any other box
            // adds it to neither list.
            if(item.mBox == Sms.MESSAGE_TYPE_FAILED){
                mUnsentRicipients.add(item.mAddress);
            }else if(item.mBox == Sms.MESSAGE_TYPE_SENT){
                mSentRicipients.add(item.mAddress);
            }
        }
        
        /**
         * Appends both address lists. Body and date are only taken from item while still unset
         * (null, -1).
         */
        public void concat(GroupItem item) {
            mSentRicipients.addAll(item.mSentRicipients);
            mUnsentRicipients.addAll(item.mUnsentRicipients);
            if(mBody == null){
                mBody = item.mBody;
            }
            if(mDate == -1){
                mDate = item.mDate;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mBody == null) ? 0 : mBody.hashCode());
            result = prime * result + (int) (mDate ^ (mDate >>> 32));
            result = prime * result + ((mSentRicipients == null) ? 0 : mSentRicipients.hashCode());
            result = prime * result + ((mUnsentRicipients == null) ? 0 : mUnsentRicipients.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GroupItem other = (GroupItem) obj;
            if (mDate != other.mDate)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "GroupItem [mSentRicipients=" + mSentRicipients + ", mUnsentRicipients=" + mUnsentRicipients + ", mBody=" + mBody + ", mDate=" + mDate + "]";
        }
        
    }
    
}
