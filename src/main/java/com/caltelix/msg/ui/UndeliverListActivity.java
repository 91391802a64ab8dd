/*
 * Shows undelivered messages in a deletable list and keeps the title count in step with the
 * adapter through a data set observer. onCreate registers the adapter as the list's adapter,
 * recycler listener and fling-delete listener. The menu key toggles a bottom TabMenu, whose clicks
 * come back through onOptionsItemSelected(int). For both taps and context-menu actions, getItem is
 * called for the pressed row before getItemData reads the adapter's cursor; the message type then
 * picks MMS view, SMS view or resend. onStop detaches the adapter's content observer and onRestart
 * reattaches it.
 */
package com.caltelix.msg.ui;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.widget.TabMenu;

public class UndeliverListActivity extends BaseDeleteListActivity {
	private TabMenu mTabMenu;
	private UndeliverListAdapter mUndeliverAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView; Android throws if a window feature is requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_screen);
		
		ListView listView = getListView();
		listView.setOnCreateContextMenuListener(mListOnCreateContextMenuListener);

		mUndeliverAdapter = new UndeliverListAdapter(this);
		listView.setAdapter(mUndeliverAdapter);
		// When a row is recycled, the adapter's onMovedToScrapHeap unbinds the item view.
		listView.setRecyclerListener(mUndeliverAdapter);
		((DeleteListView)listView).setFlingDeleteListener(mUndeliverAdapter);
		setTitle(getString(R.string.undelivered_messages_title));
		// Sets the count once at start; the observer registered below updates it whenever the
		// adapter's data changes.
		setCount("" + mUndeliverAdapter.getCount());
		
		View view = MessageUtils.getTitleMenuEmpty(this);
		addRightTitleView(view);
		
		setIsRightTitleEmpty(true);
		
		// Runs on every data set change, such as after a delete, so the title and count never show
		// a stale number of rows.
		mUndeliverAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				setTitle(getString(R.string.undelivered_messages_title));
				setCount("" + mUndeliverAdapter.getCount());
			}
		});
		
		// The pro build only changes which menu resource fills the tab menu; click handling is the
		// same for both.
		if(MmsApp.IS_PRO_KEY_INSTALLED){
			mTabMenu = new TabMenu(this, R.menu.tabmenu_label_message_list_pro);
		}else{
			mTabMenu = new TabMenu(this, R.menu.tabmenu_label_message_list);
		}
		
		mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener(){
			@Override
			public void onMenuItemClick(int menuId) {
				// Routes tab clicks into the int-based handler, because TabMenu reports only a
				// menu id and not a MenuItem.
				UndeliverListActivity.this.onOptionsItemSelected(menuId);
			}
		});
		setMoveButtonVisible(false);
	}
	
	/**
	 * Returns without adding entries when there is no valid row, so no menu opens; otherwise it
	 * offers resend only when the adapter's current row is an SMS.
	 */
	private final View.OnCreateContextMenuListener mListOnCreateContextMenuListener =
		new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// Check if the menu should be shown or not
			if (mUndeliverAdapter == null || info == null|| info.position < 0) {
				return;
			}
			menu.setHeaderTitle(R.string.menu_options);
			LabelMessageListItemData ititemData = mUndeliverAdapter.getItemData();
			// 1 = SMS; only SMS messages can be resent
			if(ititemData.mMessageType == 1){
				menu.add(0, 100, 0, R.string.resend);
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One plain item keeps the options menu non-empty so that the menu key reaches
		// onMenuOpened, which shows the TabMenu.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Each press of the menu key flips the TabMenu between shown and dismissed; returning false
	 * stops the system menu from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(mTabMenu!=null){
			if(mTabMenu.isShowing()){
				mTabMenu.dismiss();
			}else{
				mTabMenu.showAtLocation(findViewById(R.id.framelayout), Gravity.BOTTOM, 0, 0);
			}
			
			// These two entries are always disabled on this screen, and batch mode is enabled only
			// when the list has at least one row.
			mTabMenu.setMenuItemEnabled(R.id.menu_list_undeliver,false);
			mTabMenu.setMenuItemEnabled(R.id.menu_to_conversation_mode,false);
			
			if(mUndeliverAdapter!=null&&mUndeliverAdapter.getCount()>0){
				mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode,true);
			}else{
				mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode,false);
			}
			
		}
		return false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Content changes that happened while stopped were not observed, so the count is refreshed
		// after the observer is attached again.
		if(mUndeliverAdapter!=null){
			mUndeliverAdapter.enabledContentChangedListener(true);
			setCount("" + mUndeliverAdapter.getCount());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Listeners are cleared here and again in onDestroy, and the adapter stops watching its
		// cursor while the screen is not visible.
		Contact.clearAllListeners();
		if(mUndeliverAdapter!=null){
			mUndeliverAdapter.enabledContentChangedListener(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Contact.clearAllListeners();
	}
	
	@Override
	public boolean onSearchRequested() {
		MessageUtils.startSearch(this);;
		return true;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	Log.v("UndeliverListActivity", "onListItemClick: position=" + position + ", id=" + id);
    	// Converts the list position to an adapter position, e.g. with one header view a tap at
    	// position 3 selects adapter row 2.
    	mUndeliverAdapter.getItem(position - l.getHeaderViewsCount());
    	LabelMessageListItemData itemData = mUndeliverAdapter.getItemData();
    	if(itemData!=null){
    		// 2 = MMS, 1 = SMS
    		if(itemData.mMessageType == 2){
    			MessageUtils.viewMms(this, itemData.mMessageUri);
    		}else if(itemData.mMessageType == 1){
    			MessageUtils.viewSms(this, itemData.mMessageUri,itemData.mLabelId);
    		}
    	}
	}
	
	/**
	 * Returns false only after entering batch delete mode; update checks and any other id return
	 * true.
	 */
	public boolean onOptionsItemSelected(int r) {
		switch (r) {
		case R.id.menu_batch_mode:
			setDeleteMode(true);
			return false;
		case R.id.menu_checkupdate:
			XmppClientService.startCheckNewVersion(this);
			break;
		}
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Moves the adapter's cursor to the pressed row first; id 100 is the resend entry added
		// when the menu was built.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			mUndeliverAdapter.getItem(info.position - getListView().getHeaderViewsCount());
		}
		LabelMessageListItemData itemData = mUndeliverAdapter.getItemData();
		switch (item.getItemId()) {
			case 100: {
				if (itemData != null) {
					MessageUtils.resendSms(this, itemData.mMessageUri);
				}
				break;
			}
		}
		return true;
	}
	
}
