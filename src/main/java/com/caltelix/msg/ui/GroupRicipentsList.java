/*
 * Lists the recipients of a group message, taken from a serialized "recipients" extra. Each row
 * shows avatar, name and number, with a button that calls that number. Contacts found in the
 * database show name above number; unknown ones show only the centred name.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.theme.ThemeManager;

/**
 * Read-only activity showing one list of recipients.
 */
public class GroupRicipentsList extends BaseThemeActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        ListView listView = (ListView) findViewById(android.R.id.list);
        ThemeManager.applyListView(listView);
        String serializeString = getIntent().getStringExtra("recipients");
        // Parses the serialized recipient string into a ContactList for the adapter.
        ContactList recipients = ContactList.getByNumbers(serializeString, true, false);
        GroupRicipentAdapter adapter = new GroupRicipentAdapter(this, recipients);
        listView.setAdapter(adapter);
        
        setTitle(getString(R.string.contact));
    }
    
    /**
     * Adapter over a fixed ContactList; positions double as item ids.
     */
    static class GroupRicipentAdapter extends BaseAdapter {

        Context mContext;
        ContactList mData;
        public GroupRicipentAdapter(Context context, ContactList recipients){
            mContext = context;
            mData = recipients; 
        }
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Contact getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep no holder, so child views are looked up again on every call.
            Log.v("GroupMessageAdapter", "getView() position:"+position+" view:"+convertView);
            
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView  = inflater.inflate(R.layout.group_ricipients_list_item, null);
            }
            
            ImageView avatorView = (ImageView) convertView.findViewById(R.id.avatar);
            ImageView callView   = (ImageView) convertView.findViewById(R.id.call);
            TextView chatView = (TextView) convertView.findViewById(R.id.name);
            TextView msgView  = (TextView) convertView.findViewById(R.id.number);
            
            final Contact contact = mData.get(position);
            
            ContactList contacts = new ContactList();
            contacts.add(contact);
            ThemeManager.applyContactImage(avatorView, contacts);
            ThemeManager.applyCustomContactImage(avatorView, 2);
           
            // The call button shows on every row and dials that row's number through
            // MessageUtils.call.
            callView.setVisibility(View.VISIBLE);
            ThemeManager.applyTilteMenuBackground(callView);
            callView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.call(mContext, contact.getNumber());
                }
            });
            
            ThemeManager.applyItemFromText(chatView);
            ThemeManager.applyItemSubjectText(msgView);
            
            chatView.setText(contact.getName());
            msgView.setText(contact.getNumber());
            
            // Saved contacts show the number under a top-aligned name 20dp tall. Others hide the
            // number line and centre the name in 40dp, since getName alone then carries the row.
            if (contact.existsInDatabase()) {
                msgView.setVisibility(View.VISIBLE);

                chatView.setGravity(Gravity.TOP | Gravity.LEFT);
                chatView.setHeight(CommonLib.getPixByDip(20));
            } else {
                msgView.setVisibility(View.GONE);

                chatView.setGravity(Gravity.CENTER_VERTICAL);
                chatView.setHeight(CommonLib.getPixByDip(40));
            }
            
            return convertView;
        }
    }
}
