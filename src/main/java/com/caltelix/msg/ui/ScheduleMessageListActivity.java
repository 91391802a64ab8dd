/*
 * Lists scheduled messages with filter 1 (all) or 2 (overdue only). The filter is read from the
 * launching intent on the first resume, and Back from the overdue list returns to the full list.
 * ScheduleMessageListAdapter loads the rows. onRestart and onStop forward to the adapter's
 * gotoFront and gotoBackground. Tapping a row opens a details dialog, and a long press opens a
 * context menu; both turn the row's _id into a ScheduleMessage item URI and act on it through
 * ScheduleUtils. The menu key shows a TabMenu popup instead of the system menu, and the pro key
 * picks the menu resource and hides the ad layout.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.TabMenu;

public class ScheduleMessageListActivity extends BaseDeleteListActivity {
	
    // 1 = all scheduled messages, 2 = overdue ones only
    private int mFilter=1;
	private ScheduleMessageListAdapter mScheduleAdapter;
	private TabMenu mTabMenu;
	private LinearLayout mSchedulAdLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_list);
		
		ListView listView = getListView();
		// Long-press menus are built by mListOnCreateContextMenuListener; the chosen item is
		// handled in onContextItemSelected.
		listView.setOnCreateContextMenuListener(mListOnCreateContextMenuListener);
		mScheduleAdapter = new ScheduleMessageListAdapter(this);
		listView.setAdapter(mScheduleAdapter);
		// As recycler listener the adapter unbinds rows that scroll off screen. The cast assumes
		// the layout's list is a DeleteListView, whose fling-to-delete calls back into the
		// adapter.
		listView.setRecyclerListener(mScheduleAdapter);
		((DeleteListView)listView).setFlingDeleteListener(mScheduleAdapter);
		
		View titleMenuLeft = MessageUtils.getTitleMenuNew(this,new View.OnClickListener(){
			public void onClick(View v) {
		    	ScheduleUtils.createScheduleMessage(ScheduleMessageListActivity.this);
			}});
			setLeftTitleView(titleMenuLeft);
			
			// An empty view fills the right title slot so the title bar stays balanced.
			View emptyDouble = MessageUtils.getTitleMenuEmpty(this);
			addRightTitleView(emptyDouble,false);
			setIsRightTitleEmpty(true);
		
		setTitle(getString(R.string.time_message_title), Gravity.CENTER, 20);
		if(MmsApp.IS_PRO_KEY_INSTALLED)
	    	mTabMenu = new TabMenu(this, R.menu.tabmenu_schedule_msg_list_pro);
	    else
	    	mTabMenu = new TabMenu(this, R.menu.tabmenu_schedule_msg_list);
	    // TabMenu clicks reuse the int overload of onOptionsItemSelected; its return value is
	    // ignored here.
	    mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener(){
	        @Override
	        public void onMenuItemClick(int itemId) {
	            onOptionsItemSelected(itemId);
	        }
	    });
	    setMoveButtonVisible(false);
	    mSchedulAdLayout = (LinearLayout)findViewById(R.id.schedul_list_ad_layout);
	    if(MmsApp.IS_PRO_KEY_INSTALLED){
	    	mSchedulAdLayout.setVisibility(View.GONE);
	    }else{
	    	mSchedulAdLayout.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// This placeholder exists only so the menu key reaches onMenuOpened, which returns false
    	// to suppress this menu and toggles the TabMenu instead.
    	menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    // Each press of the menu key alternates between showing and dismissing the popup.
	    if(mTabMenu!=null){
	        if(mTabMenu.isShowing()){
	            mTabMenu.dismiss();
	        }else{
	            mTabMenu.showAtLocation(findViewById(R.id.framelayout), Gravity.BOTTOM, 0,0);
	        }
	        
	        // Batch delete mode is offered only when the list has at least one row.
	        if(mScheduleAdapter!=null&&mScheduleAdapter.getCount()>0){
                mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, true);
            }else{
                mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, false);
            }
	    }
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Only the first resume reads the intent filter and loads the list. Later returns rely on
	 * onRestart calling gotoFront, so the filter the user chose survives.
	 */
	private boolean firstFreshAdapter = true;
    @Override
    protected void onResume() {
        super.onResume();
        if (firstFreshAdapter && mScheduleAdapter != null) {
        	firstFreshAdapter = false;
            // A missing extra defaults to 1, the full list.
            int filter = getIntent().getIntExtra("com.caltelix.msg.SCHEDULE_FILTER",
                    1);
            setFilter(filter);
            mScheduleAdapter.fresh(mFilter);
            
            // Opening the list clears any overdue-message notification.
            ScheduleUtils.cancelOverdueNotification(this);
        }

    }
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mScheduleAdapter != null) {
			mScheduleAdapter.gotoFront();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (mScheduleAdapter != null) {
			mScheduleAdapter.gotoBackground();
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public boolean onSearchRequested() {
        MessageUtils.startSearch(this);
        return true;
    }
	
	/**
	 * Returns false for the new-message and batch-mode items, and true for the update check and
	 * for unknown ids.
	 */
	public boolean onOptionsItemSelected(int itemId) {
    	boolean ret = true;
        switch (itemId) {
            case R.id.menu_to_new_schedule_msg:
            	ScheduleUtils.createScheduleMessage(this);
                ret = false;
                break;
            case R.id.menu_batch_mode:
                setDeleteMode(true);
                ret = false;
                break;
            case R.id.menu_checkupdate:
                XmppClientService.startCheckNewVersion(this);
                break;
            default:
                break;
        }
        return ret;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from the overdue filter returns to the full list first
		if(keyCode==KeyEvent.KEYCODE_BACK) {
            // On the overdue list (mFilter 2), Back reloads the full list and consumes the key.
            // Only on the full list does Back reach the normal handler.
            if (mFilter != 1) {
              setFilter(1);
              mScheduleAdapter.fresh(mFilter);
            } else {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
	}
	
	private final View.OnCreateContextMenuListener mListOnCreateContextMenuListener =
        new View.OnCreateContextMenuListener() {
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
	
	    	// No menu is built before the adapter exists.
	    	if (mScheduleAdapter == null) {
	        	return;
	        }
	        AdapterView.AdapterContextMenuInfo info =
	                (AdapterView.AdapterContextMenuInfo) menuInfo;
	        // Menu ids 50-52 must match the switch in onContextItemSelected.
	        if (info.position >= 0) {
	            Cursor cursor = mScheduleAdapter.getCursor();
	            String address = cursor.getString(cursor
	                    .getColumnIndex("address"));
	            Contact c = Contact.get(address, true);
	            menu.setHeaderTitle(c.getName());
	            // 50 = send now, 51 = delete, 52 = edit
	            menu.add(0, 50, 0, R.string.menu_send_now);
	            menu.add(0, 51, 0, R.string.menu_delete_single);
	            menu.add(0, 52, 0, R.string.menu_edit);
	        }
	    }
	};
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v("TimeMessageListActivity", "onListItemClick: position=" + position + ", id=" + id);
		// Details use the adapter cursor after moving it to the clicked position.
		Cursor cursor = mScheduleAdapter.getCursor();
		// Header views count as list positions but not as cursor rows. With one header, list
		// position 3 reads cursor row 2.
		cursor.moveToPosition(position - l.getHeaderViewsCount());
		showMessageDetails(cursor);
	}
	
	/**
	 * Unknown filter values are still stored in mFilter but show the default title.
	 */
	private void setFilter(int filter) {
		mFilter = filter;
		switch (filter) {
		case 1:
			setTitle(getString(R.string.time_message_title), Gravity.CENTER,20);
			break;
		case 2:
			setTitle(getString(R.string.overdue_scheduled_message), Gravity.CENTER, 20);
			break;
		default:
			setTitle(getString(R.string.time_message_title), Gravity.CENTER,20);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The id comes from the cursor row at the position given by the menu info.
        final Cursor cursor = mScheduleAdapter.getCursor();
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            // Uses the same header offset as onListItemClick. Without menu info the cursor is read
            // at whatever row it is on.
            cursor.moveToPosition(info.position - getListView().getHeaderViewsCount());
        }
        long _id = cursor.getLong(cursor.getColumnIndex("_id"));
        // The item URI is CONTENT_URI with the row id appended; _id 7 gives CONTENT_URI/7.
        final Uri uri = ContentUris.withAppendedId(ScheduleMessage.CONTENT_URI, _id);
        switch (item.getItemId()) {
            case 51:
            	confirmDeleteScheduleMessage(uri);
                break;
            case 50:
            	// Passing the current time as the send time sends the message immediately.
            	ScheduleUtils.sendMessage(this, uri, System.currentTimeMillis());
                break;
            case 52:
            	ScheduleUtils.editScheduleMessage(this, uri);
                break;
        }
        return true;
    }
	
	private void confirmDeleteScheduleMessage(final Uri uri) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.dg_title_delete)
            .setMessage(R.string.dg_msg_delete_time_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                	// The pending alarm is cancelled before the row is deleted, so it cannot fire
                	// for a message that no longer exists.
                	ScheduleUtils.cancelAlarmTimed(ScheduleMessageListActivity.this, uri);
                    SqliteWrapper.delete(ScheduleMessageListActivity.this, uri, null, null);
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .setCancelable(true)
            .show();
    }
	
	private void showMessageDetails(Cursor cursor) {
		long _id = cursor.getLong(cursor.getColumnIndex("_id"));
		final Uri uri = ContentUris.withAppendedId(ScheduleMessage.CONTENT_URI, _id);
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String body = cursor.getString(cursor.getColumnIndex("body"));
        long date = cursor.getLong(cursor
            .getColumnIndex("send_date"));
        // The stored flag is 1 for auto-send when overdue; any other value reads as no.
        boolean is_action_on_overdue =
                (cursor.getInt(cursor
                        .getColumnIndex("action_on_overdue")) == 1) ? true
                        : false;
        int cycle_type =
                cursor.getInt(cursor
                        .getColumnIndex("cycle_type"));
        int cycle_unit =
            cursor.getInt(cursor
                .getColumnIndex("cycle_unit"));
        int cycle_number =
                cursor.getInt(cursor
                        .getColumnIndex("cycle_number"));
        Contact c = Contact.get(address, true);
        SpannableStringBuilder buf = new SpannableStringBuilder(
                getString(R.string.recipient_label) + c.getName() +"\n" + getString(R.string.content_label));
        buf.append(MessageUtils.getSmileText(body));
        buf.append("\n" + getString(R.string.next_send_time_label)
            + MessageUtils.formatTimeStampString(this, date, true, cycle_unit) + "\n"
            + getString(R.string.auto_send_out_date) + " : "
            + (is_action_on_overdue ? getString(R.string.schedule_yes) : getString(R.string.schedule_no)) + "\n");
        // cycle types 2 and 3 repeat, so describe the repetition
        if(cycle_type==2 || cycle_type==3){
        	
            buf.append(getString(R.string.cycle_label)
            		+ComposeScheduleMessageActivity.getRepeatDescription(this, date, cycle_unit, cycle_number));
        }
        // The dialog captures uri, so its buttons act on the row that was tapped even if the
        // cursor moves later.
        new AlertDialog.Builder(this)
            .setTitle(R.string.message_details_title)
            .setMessage(buf)
            .setPositiveButton(R.string.menu_send_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	ScheduleUtils.sendMessage(ScheduleMessageListActivity.this, uri, System.currentTimeMillis());
                }
            })
            .setNeutralButton(R.string.menu_delete_single, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	confirmDeleteScheduleMessage(uri);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
	}
}
