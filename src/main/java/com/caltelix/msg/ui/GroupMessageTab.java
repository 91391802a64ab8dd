/*
 * Shows the recipients of one group SMS in two tabs, one for numbers it failed to reach and one
 * for numbers it reached, built from intent extras such as those put by
 * GroupUtils.startSentRicipentsActivity. The activity is its own TabContentFactory, so the TabHost
 * calls createTabContent to build each tab's list on demand. Each tab gets a ContactListAdapter
 * whose checked map, keyed by phone number and starting with every recipient checked, drives the
 * enabled state of the tab's buttons. Resend opens the SMS editor for the checked failed numbers
 * and closes this screen. Delete removes the matching SMS rows after a confirmation dialog. A
 * TabMenu popup, opened with the menu key, applies select all, deselect all or invert to the tab
 * on screen.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.TabMenu;

import java.util.HashMap;
import java.util.Set;

/**
 * Two-tab activity that also serves as the content factory for both of its tabs.
 */
public class GroupMessageTab extends BaseTabActivity implements TabHost.TabContentFactory {

    /**
     * Adapter the batch menu acts on; each tab build overwrites it, so onMultiMenuItemSelected
     * re-reads it from the visible tab first.
     */
    private ContactListAdapter mListAdapter = null;
    
    /**
     * Recipients whose copy of the message failed, resolved from the "failingRecipients" number
     * list.
     */
    private ContactList mFailingRecipients;
    /**
     * Recipients whose copy was sent, resolved from the "sentRecipents" number list.
     */
    private ContactList mSuccessfulRecipients;
    
    /**
     * Thread summary id from the intent; deleteChecked turns it into a real thread id through
     * Conversation.get.
     */
    private long mThreadSummaryId;
    /**
     * Date of the group message; together with thread id and address it selects the SMS rows to
     * delete.
     */
    private long mDate;
    /**
     * Message text handed to the editor on resend.
     */
    private String mBody;
    
    private TabMenu mTabMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("GroupMessageTab", "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_tab_host);
        
        final Intent intent = getIntent();
        // Falls back to 1 when the extra is missing.
        mThreadSummaryId = intent.getLongExtra("threadId", 1);
        mFailingRecipients = ContactList.getByNumbers(intent.getStringArrayListExtra("failingRecipients"), true, false);
        mSuccessfulRecipients = ContactList.getByNumbers(intent.getStringArrayListExtra("sentRecipents"), true, false);
        mBody = intent.getStringExtra("body");
        mDate = intent.getLongExtra("date", 0);
        
        // Adding tabs and picking the current one can build tab content at once through
        // createTabContent, which reads the recipient lists, so those fields must be set before
        // this call.
        installTabHost();     
        
        // The popup stands in for the platform options menu; its item clicks go to
        // onMultiMenuItemSelected.
        mTabMenu = new TabMenu(this, R.menu.tabmenu_batch_mode);     
        mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener(){       
            public void onMenuItemClick(int menu_id){            
                onMultiMenuItemSelected(menu_id);
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single placeholder item, so that the menu key reaches onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuOpened(int featureid,Menu menu){    
        // The menu key toggles the popup. Returning false tells the framework not to open its own
        // menu panel.
        if(mTabMenu != null){        
            if(mTabMenu.isShowing()){
                mTabMenu.dismiss();
            } else {            
                mTabMenu.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        }
        return false;
    }
    
    /**
     * Applies select all, deselect all or invert to the adapter of the currently shown tab
     * view. Returns false when no tab content exists yet or the id is not handled.
     */
    private boolean onMultiMenuItemSelected(int itemid) {
        boolean ret = false;
        // The list inside the visible tab supplies the adapter, because mListAdapter may still
        // point at the other tab's adapter.
        View current = getTabHost().getCurrentView();
        if (current != null) {
            mListAdapter = (ContactListAdapter) ((ListView) current.findViewById(android.R.id.list)).getAdapter();
        }
        if (null == mListAdapter) {
            return ret;
        }
        
        switch (itemid) {
        case R.id.menu_select_all:
            mListAdapter.selectAll(true);
            ret = true;
            break;
        case R.id.menu_deselect_all:
            mListAdapter.selectAll(false);
            ret = true;
            break;
        case R.id.menu_invert:
            mListAdapter.invertSelect();
            ret = true;
            break;
        }
        return ret;
    }

    @Override
    public View createTabContent(String tag) {
        Log.v("GroupMessageTab", "createTabContent() tag:"+tag);
        View view = null;
        // Tags are the two registered in installTabHost, matched ignoring case; any other tag
        // yields null.
        if(tag.equalsIgnoreCase("failing")){
            view = initFailingView();
        } else if(tag.equalsIgnoreCase("successful")){
            view = initSuccessfulView();
        }
        return view;
    }
    
    private void installTabHost(){
        Log.v("GroupMessageTab", "installTabHost()");
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("failing").setIndicator(getContactsIndicatorView(R.string.tab_title_failed_to_send, 0)).setContent(this));
        tabHost.addTab(tabHost.newTabSpec("successful").setIndicator(getRecentIndicatorView(R.string.tab_title_successfully_sent, 0)).setContent(this));
        Intent intent = getIntent();
        // With no "showSent" extra, the sent tab is shown first.
        boolean show2Sent = intent.getBooleanExtra("showSent", true);
        tabHost.setCurrentTabByTag(show2Sent ? "successful" : "failing");
    }
    
    /**
     * Inflates the indicator layout and puts the string resource on its button as the tab title.
     */
    private View getContactsIndicatorView(int rid, int icon){
        View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_tab_indicator, null);
        Button rl = (Button)view.findViewById(R.id.btn_indicator);
        String title = getResources().getString(rid);
        rl.setText(title); 
        return view;
    }
    
    /**
     * Same as getContactsIndicatorView but with the recent-tab indicator layout.
     */
    private View getRecentIndicatorView(int rid, int icon){
        View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recent_tab_indicator, null);
        Button rl = (Button)view.findViewById(R.id.btn_indicator);
        String title = getResources().getString(rid);
        rl.setText(title);      
        return view;
    }
    
    private View initFailingView() {
        Log.v("GroupMessageTab", "initFailingView()");
        View view = getLayoutInflater().inflate(R.layout.group_message_tab_content, null);

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        final Button resend = (Button) view.findViewById(R.id.btn_pick);
        final Button delete = (Button) view.findViewById(R.id.btn_cancel);

        // The anonymous subclass enables both buttons exactly while at least one number is
        // checked.
        final ContactListAdapter adapter = new ContactListAdapter(this, mFailingRecipients) {
            @Override
            void checkChanged(boolean hasChecked) {
                resend.setEnabled(hasChecked);
                delete.setEnabled(hasChecked);
            }
        };
        // Each tab creation overwrites this field; the batch menu resets it to the adapter of
        // the currently shown tab.
        mListAdapter = adapter;
        
        // The constructor checks every recipient, so the map is empty only for an empty list. For
        // example, 3 failing numbers give a map of size 3 and both buttons start enabled.
        boolean empty = adapter.mCheckedMap.isEmpty();
        resend.setEnabled(!empty);
        delete.setEnabled(!empty);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // A row click is forwarded to its checkbox, so the checkbox listener updates the
                // map and button state.
                ItemViewHolder vh = (ItemViewHolder)view.getTag();
                vh.checkBox.performClick();
            }
        });

        resend.setText(R.string.resend_messages);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list gets an info dialog; otherwise the checked numbers go to resend.
                if(adapter.getCount() == 0){
                    showNoMsgToSendDialog();
                }else{
                    resend(adapter.mCheckedMap);
                }
            }
        });

        delete.setText(R.string.delete_messages);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the failed-to-send confirmation text.
                showDeleteDialog(adapter, false);
            }
        });

        return view;
    }
    
    /**
     * Info-only dialog; OK just closes it.
     */
    public void showNoMsgToSendDialog(){
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.send);
        b.setMessage(R.string.no_message_to_send);
        b.setPositiveButton(android.R.string.ok, null);
        b.show();
    }
    
    /**
     * was_sent only chooses the confirmation text. An empty list gets an info dialog, and
     * otherwise OK runs adapter.deleteChecked while cancel does nothing.
     */
    public void showDeleteDialog(final ContactListAdapter adapter, boolean was_sent){
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.delete);

        if(was_sent){
            if(adapter.getCount() == 0){
                b.setMessage(R.string.no_message_to_delete);
                b.setPositiveButton(android.R.string.ok, null);
                b.show();
            }else{
                b.setMessage(R.string.confirm_delete_selected_success_to_send_message);
                b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.deleteChecked();
                    }
                });

                b.setNegativeButton(android.R.string.cancel, null);
                b.show();
            }
        }else{
            if(adapter.getCount() == 0){
                b.setMessage(R.string.no_message_to_delete);
                b.setPositiveButton(android.R.string.ok, null);
                b.show();
            }else{
                b.setMessage(R.string.confirm_delete_selected_failed_to_send_message);
                b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.deleteChecked();
                    }
                });

                b.setNegativeButton(android.R.string.cancel, null);
                b.show();
            }
        }
    }

    private void resend(HashMap<String, Boolean> checkMap){
        // The checked numbers become a ContactList, serialized into one recipient string for the
        // editor.
        String sn = ContactList.getByNumbers(checkMap.keySet(), false, false).serialize();
        MessageUtils.editSms(GroupMessageTab.this, sn, mBody) ;
        // Finishing closes this screen once the editor has been started.
        finish();
    }

    private View initSuccessfulView(){
        Log.v("GroupMessageTab", "initSuccessfulView()");
        View view = getLayoutInflater().inflate(R.layout.group_message_tab_content, null);

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        ((Button) view.findViewById(R.id.btn_pick)).setVisibility(View.GONE);
        final Button delete = (Button) view.findViewById(R.id.btn_cancel);
        
        final ContactListAdapter adapter = new ContactListAdapter(this, mSuccessfulRecipients) {
            @Override
            void checkChanged(boolean hasChecked) {
                // Only delete depends on the checked state here.
                delete.setEnabled(hasChecked);
            }
        };
        mListAdapter = adapter;
        
        boolean empty = adapter.mCheckedMap.isEmpty();
        delete.setEnabled(!empty);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                ItemViewHolder vh = (ItemViewHolder)view.getTag();
                vh.checkBox.performClick();
            }
        });

        delete.setText(R.string.delete_messages);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects the sent-message confirmation text.
                showDeleteDialog(adapter, true);
            }
        });
        return view;
    }

    /**
     * Cached child views of one recipient row, stored as the row's tag by getView and read back by
     * the row click listeners.
     */
    static final class ItemViewHolder {
        public ImageView avator;
        public TextView nameView;
        public TextView numberView;
        public CheckBox checkBox;
    }

    /**
     * Lists the recipients with a checkbox each. mCheckedMap holds a number while it is checked;
     * every stored value is true, so only presence counts. Subclasses react to selection changes
     * through checkChanged.
     */
    private abstract class ContactListAdapter extends BaseAdapter {
        public HashMap<String, Boolean> mCheckedMap = new HashMap<String, Boolean>();
        /**
         * When true, rows hide their checkbox.
         */
        public boolean mCheckGone = false;
        private Context mContext;
        private ContactList mRecipients;
        public ContactListAdapter(Context context, ContactList recipients) {
            mContext = context;
            mRecipients = recipients;
            // Every recipient starts checked.
            for (Contact c : recipients) {
                mCheckedMap.put(c.getNumber(), true);
            }
        }

        /**
         * Called after each selection change with true when at least one number is still checked.
         */
        abstract void checkChanged(boolean hasChecked);

        @Override
        public int getCount() {
            return mRecipients.size();
        }

        @Override
        public Contact getItem(int position) {
            return mRecipients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Inflates a new row and its holder only when there is no view to recycle.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.group_ricipients_list_item, null);
                ItemViewHolder vh = new ItemViewHolder();
                vh.avator = (ImageView) convertView.findViewById(R.id.avatar);
                vh.nameView = (TextView) convertView.findViewById(R.id.name);
                vh.numberView = (TextView) convertView.findViewById(R.id.number);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                convertView.setTag(vh);
            }

            ItemViewHolder vh = (ItemViewHolder) convertView.getTag();

            final Contact contact = mRecipients.get(position);

            // The theme avatar call takes a list, so the single contact is wrapped in one.
            ContactList contacts = new ContactList();
            contacts.add(contact);
            ThemeManager.applyContactImage(vh.avator, contacts);
            ThemeManager.applyCustomContactImage(vh.avator, 2);
            
            vh.nameView.setText(contact.getName());
            vh.numberView.setText(contact.getNumber());
            
            if (mCheckGone) {
                vh.checkBox.setVisibility(View.GONE);
            } else {
                vh.checkBox.setVisibility(View.VISIBLE);
                // The old listener of a recycled row is dropped first, so it can't fire for the
                // previous contact's number.
                vh.checkBox.setOnCheckedChangeListener(null);
                // The checkbox state comes from the map, not from the recycled view, so a reused
                // row shows its own contact's state.
                vh.checkBox.setChecked(mCheckedMap.containsKey(contact.getNumber()));
                vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        String key = contact.getNumber();
                        if (isChecked) {
                            mCheckedMap.put(key, true);
                        } else {
                            mCheckedMap.remove(key);
                        }
                        // Reports whether any number is still checked after this change.
                        checkChanged(mCheckedMap.isEmpty() ? false : true);
                    }
                });
            }
            
            return convertView;
        }
        
        // Deletes the group message sent to each checked number and drops it from the list.
        public void deleteChecked() {
            // The loop walks a clone's key set because it removes keys from mCheckedMap, which
            // would break iteration over the live map.
            Set<String> set = ((HashMap<String, Boolean>) mCheckedMap.clone()).keySet();
            for (String key : set) {
                // Deletes SMS rows in the resolved thread with this address and exactly mDate.
                // Thread id and date are concatenated into the selection, while the number is
                // bound as the argument.
                SqliteWrapper.delete(
                        GroupMessageTab.this,
                        Telephony.Sms.CONTENT_URI,
                        "thread_id="
                          + Conversation.get(mContext, mThreadSummaryId)
                                  .getThreadId() 
                                  + " AND address=?"
                                  + " AND date="
                                  + GroupMessageTab.this.mDate, 
                        new String[] { String.valueOf(key) });
                mCheckedMap.remove(key);
                // Drops the contact from the list through the Contact looked up for this number.
                mRecipients.remove(Contact.get(key, false));
            }
            // The loop removes every key it visits, so the map ends empty and buttons are
            // disabled.
            checkChanged(!mCheckedMap.isEmpty());
            // The list redraws without the deleted recipients.
            notifyDataSetChanged();
        }

        /**
         * true checks every listed number; false empties the map. Either way the buttons are
         * updated and the list is redrawn so the checkboxes match.
         */
        public void selectAll(boolean select) {
            int count = getCount();
            if (select) {
                for (int i = 0; i < count; i++) {
                    Contact c = mRecipients.get(i);
                    String key = c.getNumber();
                    mCheckedMap.put(key, true);
                }
                checkChanged(!mCheckedMap.isEmpty());
            } else {
                mCheckedMap.clear();
                checkChanged(mCheckedMap.isEmpty() ? false : true);
            }
            notifyDataSetChanged();
        }
        
        /**
         * Flips each listed number. For example, with A and B checked and C not, only C is checked
         * afterwards.
         */
        public void invertSelect() {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                Contact c = mRecipients.get(i);
                String key = c.getNumber();
                if (mCheckedMap.containsKey(key)) {
                    mCheckedMap.remove(key);
                } else {
                    mCheckedMap.put(key, true);
                }
            }
            checkChanged(!mCheckedMap.isEmpty());
            notifyDataSetChanged();
        }
    }
}
