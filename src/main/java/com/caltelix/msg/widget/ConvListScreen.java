/*
 * Hosts the conversation-list screen: a FrameLayout that, after inflation, attaches a
 * ConversationListAdapter to a DeleteListView, builds the custom title bar and the batch-action
 * footer, and keeps the title showing the row count. The owning activity forwards its lifecycle,
 * intent, key, menu and context-menu events to the public methods here. Deleting a thread takes
 * two async steps. A query for locked messages runs under token 1802, and its completion builds a
 * DeleteThreadListener and shows a confirm dialog. The dialog's yes button starts the delete under
 * token 1801, and that completion dismisses the progress dialog and refreshes notifications.
 */
package com.caltelix.msg.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.ui.ConversationList;
import com.caltelix.msg.ui.ConversationListAdapter;
import com.caltelix.msg.ui.ConversationListItem;
import com.caltelix.msg.ui.ConversationListItemData;
import com.caltelix.msg.ui.DeleteCursorAdapter;
import com.caltelix.msg.ui.DeleteListView;
import com.caltelix.msg.ui.LabelMessageListActivity;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.umeng.analytics.MobclickAgent;

/**
 * Receives check-state and delete-mode callbacks for the list; this instance is passed to
 * mConvList.setAdapter together with the adapter in initConvListAdapter.
 */
public class ConvListScreen extends FrameLayout implements DeleteCursorAdapter.CheckChangedListener,
		DeleteCursorAdapter.DeleteModeChangeListener {

	private DeleteListView mConvList = null;
	private ConversationListAdapter mConvListAdapter;
	private TextView mConvListFooterView;
	private ThreadListQueryHandler mQueryHandler;

	private Button mConvListMoveButton;
	private Button mConvListDeleteButton;
	private LinearLayout mConvListDeleteFooterLayout;
	private LinearLayout mConvListLeftContainer;
	private LinearLayout mConvListRightContainer;
	private TextView mConvListCenterTextView;
	/**
	 * Written only by setFooterVisible, which leaves it false whenever there is no footer layout
	 * or the list's adapter is not a DeleteCursorAdapter.
	 */
	protected boolean mFooterVisible;
	/**
	 * Set to false by initConversationListView, so onCheckChanged keeps the move button gone even
	 * when rows are checked, unless setMoveButtonVisible(true) runs later.
	 */
	private boolean mMoveVisible = true;
	private boolean mDeleteVisible = true;
	/**
	 * Read from the intent extra and refreshed from the adapter in setTitleConversationCount,
	 * where it chooses between the unread and normal title strings.
	 */
	private boolean mUnreadMode = false;
	private Handler mHandler = new Handler();

	private TextView mConvListCountTextView;
	private SharedPreferences mTempPrefs;
	/**
	 * Kept in a field so the listener registered in onFinishInflate stays reachable for as long as
	 * this view exists.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mGameCenterClickPrefListner = new OnGameCenterClickPrefChanged();
	
	public ConvListScreen(Context context) {
		super(context);
	}

	public ConvListScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConvListScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		Log.d("ConvListScreen", "onFinishInflate...");
		super.onFinishInflate();
		
		// The listener is registered before any view setup, so preference changes can already
		// rebuild the right title area once the title bar fields are assigned.
		mTempPrefs = PreferenceHelper.getTempPref(getContext());
		mTempPrefs.registerOnSharedPreferenceChangeListener(mGameCenterClickPrefListner);

		// init all views
		ThemeManager.applyWindowViewBackground(this);
		ThemeManager.applyCustomUIViewBg(this, 1);
		// mConvList must be assigned before initConvListTitleBar, which adds an empty header view
		// to it, and before initConversationListView.
		mConvList = (DeleteListView) findViewById(android.R.id.list);
		mConvList.setOnKeyListener(mThreadListKeyListener);

		initConvListTitleBar();
		initConversationListView();

		// Runs last because it needs the list, the adapter and the title text view that the two
		// init calls set up.
		populateData();
	}

	private void initConvListTitleBar() {
		mConvListLeftContainer = (LinearLayout) findViewById(R.id.custom_titlebar)
				.findViewById(R.id.left_container);
		mConvListRightContainer = (LinearLayout) findViewById(
				R.id.custom_titlebar).findViewById(R.id.right_container);
		mConvListCenterTextView = (TextView) findViewById(R.id.custom_titlebar)
				.findViewById(R.id.center_tv);  
		mConvListCountTextView= (TextView) findViewById(R.id.custom_titlebar)
				.findViewById(R.id.center_tv_count); 
		// findViewById matches the view itself before its children, so this lookup resolves to the
		// custom_titlebar view itself.
		View convListCustomeTitleBar = findViewById(R.id.custom_titlebar)
				.findViewById(R.id.custom_titlebar);
		
		ThemeManager.applyTitleBackground(convListCustomeTitleBar);
		ThemeManager.applyTextTitleColor(mConvListCenterTextView);
		ThemeManager.applyTextTitleColor(mConvListCountTextView);
		
		
		// The header view shifts adapter positions by one, which is why
		// onContextItemSelectedConvList subtracts getHeaderViewsCount from the menu position.
		MessageUtils.addEmptyHeaderView(mConvList);
		ThemeManager.applyTextTitleColor(mConvListCenterTextView);
	}

	public boolean isDeleteMode() {
		// Reports false when no DeleteCursorAdapter is attached.
		return getDeleteAdapter() == null ? false : getDeleteAdapter()
				.isDeleteMode(); 
	}

	public boolean onOptionsItemSelected(int menuId) {
		// Returns false only for the batch-mode item after switching delete mode on; any other id
		// returns true without doing anything.
		boolean result = true;
		switch (menuId) {
		
		case R.id.menu_batch_mode:
			setDeleteMode(true);
			result = false;
			break;
		}

		return result;
	}

	private void initConversationListView() {
		ThemeManager.applyBaseDeleteListView(mConvList); 
		CommonLib.enableListBottomLine(getContext(), mConvList);

		mConvListFooterView = MessageUtils.addEmptyFooterView(mConvList, mConvListFooterView);

		initConvListDeleteFooter();

		View leftView = MessageUtils.getTitleMenuNew(getContext(), null);
		View rightView = MessageUtils.getTitleMenuSearch(getContext(), null);

		setConvListLeftTitleView(leftView);
		addConvListRightTitleView(rightView);
		
		initConvListFooterLayout();
		
		// This one handler carries the obsolete-thread delete from onStart and the locked-message
		// query and thread delete started from the context menu and the DEL key.
		mQueryHandler = new ThreadListQueryHandler(getContext()
				.getContentResolver());
		mConvList.setOnCreateContextMenuListener(mConvListOnCreateContextMenuListener);

		mHandler = new Handler();

		// The loading text is replaced by the count title as soon as populateData or the adapter's
		// data observer runs.
		setTitle(R.string.loading); 

		setMoveButtonVisible(false);
		mConvList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				onListItemClickLabelList(mConvList, view, position, id);
			}
		});
	}
	
	protected void onListItemClickLabelList(ListView l, View v, int position,long id) {
		if (mConvListAdapter != null) {
			// getOriginItemView unwraps the row from the delete wrapper; rows that are not
			// ConversationListItem views return null and the click is ignored.
			ConversationListItem itemView = (ConversationListItem) DeleteCursorAdapter
					.getOriginItemView(v);
			if (itemView != null) {
				ConversationListItemData header = itemView
						.getConversationHeader();
				MessageUtils.openThread(getContext(), header);
			}
		}
	}

	public void initUnreadMode(Intent intent) {
		mUnreadMode = intent.getBooleanExtra(
				LabelMessageListActivity.EXTRA_UNREAD_MODE, false);
	}

	private void initConvListAdapter() {
		// The adapter is created only on the first call and keeps the unread flag it was built
		// with; onNewIntent and the back key change that flag later through setUnreadMode.
		if (mConvListAdapter == null) {
			mConvListAdapter = new ConversationListAdapter(getContext(),
					mUnreadMode);
		}

		mConvList.setAdapter(mConvListAdapter, this);
		mConvList.setRecyclerListener(mConvListAdapter);
		// Keeps the title count in step with the adapter: each data change reformats the title
		// with the new row count.
		mConvListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				setTitleConversationCount(mConvListAdapter.getCount());
			}
		});

		mConvList.setFlingDeleteListener(mConvListAdapter);

		mConvList.setOnScrollListener(mConvListAdapter); 
	}

	public ConversationListAdapter getAdapter() {
		return mConvListAdapter;
	}

	public void onNewIntent(Intent intent) {
		Log.d("ConvListScreen", "onNewIntent...");
		// The flag is re-read here, but the adapter reloads only after setIsNewQuery marks the
		// next load as a new query.
		mUnreadMode = intent.getBooleanExtra(
				LabelMessageListActivity.EXTRA_UNREAD_MODE, false);
		if (mConvListAdapter != null) {
			mConvListAdapter.setUnreadMode(mUnreadMode);
			setTitle(R.string.loading);
			mConvListAdapter.setIsNewQuery(true);
		}
		ConversationList.markAllSeen(getContext());
	}

	public void onDestroy() {
		// The adapter's cursor is closed only when one exists; contact listeners are cleared in
		// every case.
		if (mConvListAdapter != null) {
			mConvListAdapter.closeCursor();
		}
		Contact.clearAllListeners();
	}

	public void onStart() {
		Log.d("ConvListScreen", "onStart...");
		ConversationList.markAllSeen(getContext());
		// The obsolete-thread cleanup is started off the UI thread with token 1803;
		// ThreadListQueryHandler.onDeleteComplete falls through to its default case for that
		// token, so its completion changes nothing on screen.
		CommonLib.runInNewThread(new Runnable() {

			@Override
			public void run() {
				Conversation.asyncDeleteObsoleteThreads(mQueryHandler, 1803);
			}
		});
	}

	public void populateData() {
		initConvListAdapter();
		// Sets the count title right away from whatever the adapter already holds, before any
		// async load finishes.
		setTitleConversationCount(mConvListAdapter.getCount());
		MessagingNotification.cancelNotification(getContext().getApplicationContext(),
				MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID);
	}

	private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			MobclickAgent.onEvent(mContext, "ContextMenu");
			// The header title uses the conversation at the cursor's current position, and a
			// cursor that has not been positioned yet adds no menu items.
			Cursor cursor = mConvListAdapter.getCursor();

			if (cursor != null && cursor.getPosition() >= 0) {
				Conversation conv = Conversation.from(getContext(), cursor);

				menu.setHeaderTitle(conv.getRecipients().formatNames(","));
				// Item id 0 is the id that onContextItemSelectedConvList maps to deleting the
				// thread.
				menu.add(0, 0, 0, R.string.menu_delete);
			}
		}
	};

	public boolean onContextItemSelectedConvList(MenuItem item) {
		Cursor cursor = mConvListAdapter.getCursor();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The conversation is taken from the menu info of the row that was pressed, less the list
		// header views; item id 0 is the delete entry added in the context-menu listener.
		if (cursor != null && info != null
				&& cursor.moveToPosition(info.position - mConvList.getHeaderViewsCount())) {
			Conversation conv = Conversation.from(getContext(), cursor);
			long threadId = conv.getThreadSummaryId(); 
			switch (item.getItemId()) {
			case 0: 
				confirmDeleteThread(threadId, mQueryHandler);
				break;
			}
		}
		// Returns true even when the cursor is missing or no item matched.
		return true;
	}

	public void onResume(Intent intent) {
		initUnreadMode(intent);
		
		if (mConvListAdapter != null) {
			// The extra is removed once read, so a later resume with the same intent is not
			// treated as coming from home again.
			boolean isFromHome = intent.getBooleanExtra(ConversationList.EXTRA_KEY_FROM_HOME, false);
			Log.d("ConvListScreen", "isFromHome :"+isFromHome);
			if(isFromHome) {
				intent.removeExtra(ConversationList.EXTRA_KEY_FROM_HOME);
			}
			
			// Both branches bring the adapter to the front; only an adapter that changed while the
			// user was away on the home screen also shows the loading title first.
			if (mConvListAdapter.isChanged() && isFromHome) { 
				setTitle(R.string.loading); 
				mConvListAdapter.gotoFront();
			} else {
				mConvListAdapter.gotoFront();
			}
			mConvListAdapter.asyncUpdateContact(mConvList);
		}
	}

	private void setTitleConversationCount(int count) {
		// A negative count leaves the title unchanged. For example, a count of 5 in unread mode
		// formats unread_conversation_title with 5, and in normal mode formats conversation_title
		// with 5.
		if (count >= 0) {
			if (mConvListAdapter != null) {
				mUnreadMode = mConvListAdapter.isUnreadMode();
			}
			String title;
			if (mUnreadMode) {
				title = getContext().getString(R.string.unread_conversation_title, count); 
			} else {
				title = getContext().getString(R.string.conversation_title, count); 
			}
			setTitle(title); 
		}
	}

	protected void setDeleteMode(boolean isDeleteMode) {
		if (getDeleteAdapter() != null) {
			getDeleteAdapter().setDeleteMode(isDeleteMode);
			// A new select-all checkbox is built on each call: checking it selects every row and
			// unchecking clears the selection.
			CheckBox checkBox = new CheckBox(mContext);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DeleteCursorAdapter deleteAdapter = getDeleteAdapter();
					if (isChecked) {
						deleteAdapter.selectAll();
					} else {
						deleteAdapter.deselectAll();
					}
				}

			});
			// The checkbox goes into the right title area only when entering delete mode; on exit,
			// onDeleteModeChanged puts the search view back.
			if (isDeleteMode) {
				addConvListRightTitleView(checkBox);
			}
		}
	}

	private DeleteCursorAdapter getDeleteAdapter() {
		DeleteCursorAdapter deleteAdapter = null;
		// Returns null when the list holds no DeleteCursorAdapter or when getting the adapter
		// throws, so callers must check for null before using the result.
		try {
			Adapter adapter = mConvList.getListAdapter();
			deleteAdapter = adapter != null
					&& adapter instanceof DeleteCursorAdapter ? (DeleteCursorAdapter) adapter
					: null;
		} catch (Exception e) {

		}
		return deleteAdapter;
	}

	private void setConvListLeftTitleView(View view) {
		// A null view leaves the left title area as it is; otherwise the area is emptied and holds
		// only the given view.
		if (view != null) {
			MessageUtils.getTitleDivider(getContext());
			mConvListLeftContainer.removeAllViews();
			mConvListLeftContainer.addView(view);
		}

	}

	private void initConvListDeleteFooter() {

		mConvListDeleteFooterLayout = (LinearLayout) findViewById(R.id.delete_footer_layout);
		if (mConvListDeleteFooterLayout != null) {
			mConvListMoveButton = (Button) mConvListDeleteFooterLayout
					.findViewById(R.id.select);

			mConvListDeleteButton = (Button) mConvListDeleteFooterLayout
					.findViewById(R.id.delete);

			// View id 1 labels the footer buttons batch move and batch delete; any other id labels
			// them select all and delete selected.
			if (MessageUtils.getCurentViewId(getContext()) != 1) {
				mConvListMoveButton.setText(getContext().getString(
						R.string.select_all));
				mConvListDeleteButton.setText(getContext().getString(
						R.string.delete_selected));
			} else {
				mConvListMoveButton.setText(getContext().getString(
						R.string.batch_move)); 
				mConvListDeleteButton.setText(getContext().getString(
						R.string.batch_delete)); 
			}

			ThemeManager.applyButton(mConvListDeleteButton);
			ThemeManager.applyButton(mConvListMoveButton);
			ThemeManager.applyBottomPanel(mConvListDeleteFooterLayout);
		}

		// The buttons are found only when the footer layout exists, so both may still be null
		// here.
		if (mConvListMoveButton != null) {
			if (MessageUtils.getCurentViewId(getContext()) != 1) {
				// The first footer button's click action follows the same view-id test as its
				// label: select or deselect for ids other than 1, move for id 1.
				mConvListMoveButton.setOnClickListener(mSelectListener);
			} else {
				mConvListMoveButton.setOnClickListener(mMoveListener); 
			}
		}

		if (mConvListDeleteButton != null)
			mConvListDeleteButton.setOnClickListener(mDeleteListener);
	}

	private View.OnClickListener mSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Adapter adapter = mConvList.getListAdapter();
			if (adapter != null && adapter instanceof DeleteCursorAdapter) {
				DeleteCursorAdapter deleteAdapter = (DeleteCursorAdapter) adapter;
				// When every row is already selected, the button is relabelled deselect all and
				// the selection is cleared; otherwise every row is selected.
				if (deleteAdapter.isAllSelected()) {
					mConvListMoveButton.setText(getContext().getString(
							R.string.deselect_all)); 
					deleteAdapter.deselectAll();
				} else {
					deleteAdapter.selectAll();
				}
			}
		}
	};

	private View.OnClickListener mMoveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Adapter adapter = mConvList.getListAdapter();
			if (adapter != null && adapter instanceof DeleteCursorAdapter) {
				DeleteCursorAdapter deleteAdapter = (DeleteCursorAdapter) adapter;
				// The move itself is done by the adapter, which works on its current selection.
				deleteAdapter.wantToMoveSelected();
			}
		}
	};

	private View.OnClickListener mDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Adapter adapter = mConvList.getListAdapter();
			if (adapter != null && adapter instanceof DeleteCursorAdapter) {
				DeleteCursorAdapter deleteAdapter = (DeleteCursorAdapter) adapter;
				// As with moving, the adapter decides how the selected rows are deleted.
				deleteAdapter.wantToDeleteSelected();
			}
		}
	};

	private void addConvListRightTitleView(View view) {
		// Adds the divider-capable variant, so the view is treated as editable.
		addConvListRightTitleView(view, true);
	}

	private void addConvListRightTitleView(View view, boolean isEditable) {
		// A null view only empties the right title area.
		if (view == null) {
			mConvListRightContainer.removeAllViews();
		} else {
			if (isEditable)
				MessageUtils.getTitleDivider(getContext());

			// The area is rebuilt from scratch: the recommend image comes first when
			// MmsApp.IS_PRO_KEY_INSTALLED is false, followed by the given view.
			mConvListRightContainer.removeAllViews();
			View mRightRecommendagin = MessageUtils.getRecommendImgView(
					getContext(), null);
			if (!MmsApp.IS_PRO_KEY_INSTALLED) {
				mConvListRightContainer.addView(mRightRecommendagin);
			}
			mConvListRightContainer.addView(view);
		}

	}

	private void initConvListFooterLayout() {
		// Repeats the lookups, labels and click wiring of initConvListDeleteFooter, and
		// initConversationListView calls both, so these fields are assigned twice with the same
		// results.
		mConvListDeleteFooterLayout = (LinearLayout) findViewById(R.id.delete_footer_layout);
		if (mConvListDeleteFooterLayout != null) {
			mConvListMoveButton = (Button) mConvListDeleteFooterLayout
					.findViewById(R.id.select);

			mConvListDeleteButton = (Button) mConvListDeleteFooterLayout
					.findViewById(R.id.delete);

			if (MessageUtils.getCurentViewId(getContext()) != 1) {
				mConvListMoveButton.setText(getContext().getString(
						R.string.select_all));
				mConvListDeleteButton.setText(getContext().getString(
						R.string.delete_selected));
			} else {
				mConvListMoveButton.setText(getContext().getString(
						R.string.batch_move)); 
				mConvListDeleteButton.setText(getContext().getString(
						R.string.batch_delete));
			}

			ThemeManager.applyButton(mConvListDeleteButton);
			ThemeManager.applyButton(mConvListMoveButton);
			ThemeManager.applyBottomPanel(mConvListDeleteFooterLayout);
		}

		if (mConvListMoveButton != null) {
			if (MessageUtils.getCurentViewId(getContext()) != 1) {
				mConvListMoveButton.setOnClickListener(mSelectListener);
			} else {
				mConvListMoveButton.setOnClickListener(mMoveListener); 
			}
		}

		if (mConvListDeleteButton != null)
			mConvListDeleteButton.setOnClickListener(mDeleteListener);
	}
	
	public void setFooterVisible(boolean visible) {
		// Without a footer layout or a DeleteCursorAdapter the panel's visibility is not changed
		// and only the flag is cleared.
		if (mConvListDeleteFooterLayout == null) {
			mFooterVisible = false;
			return;
		}
		ListAdapter listAdapter = mConvList.getListAdapter();
		if (listAdapter == null || !(listAdapter instanceof DeleteCursorAdapter)) {
			mFooterVisible = false; 
			return;
		} else {
			if (visible) {
				mFooterVisible = true;
				// The list's spacer footer view grows to 45dp while the panel shows and drops back
				// to 0 height when it is hidden.
				mConvListDeleteFooterLayout.setVisibility(LinearLayout.VISIBLE);
				if (mConvListFooterView != null)
					mConvListFooterView.setHeight(CommonLib.getPixByDip(45.0F));
			} else {
				mFooterVisible = false;
				mConvListDeleteFooterLayout.setVisibility(LinearLayout.GONE);
				if (mConvListFooterView != null)
					mConvListFooterView.setHeight(0);
			}
		}
	}

	private void setMoveButtonVisible(boolean visible) {
		mMoveVisible = visible;
	}

	public void setTitle(String title) {
		mConvListCenterTextView.setText(title);
	}

	public void setTitle(int resId) {
		mConvListCenterTextView.setText(getResources().getString(resId));
	}

	@Override
	public void onCheckChanged(boolean isAllChecked, boolean hasChecked) {
		mConvListDeleteButton.setEnabled(hasChecked); 
		mConvListMoveButton.setEnabled(hasChecked);
		mConvListMoveButton.setVisibility(mMoveVisible
				&& hasChecked ? View.VISIBLE : View.GONE); 
		mConvListDeleteButton.setVisibility(mDeleteVisible
				&& hasChecked ? View.VISIBLE : View.GONE); 
		// hasChecked alone decides this in practice, unless the adapter ever reports all checked
		// with none checked.
		if (isAllChecked || hasChecked) {
			setFooterVisible(true);
		} else {
			setFooterVisible(false);
		}
	}

	@Override
	public void onDeleteModeChanged(boolean deleteMode) {
		// Entering delete mode only switches the list; the title checkbox is added by
		// setDeleteMode. Leaving it also restores the search view on the right.
		if (deleteMode) {
			mConvList.intoMultiDeleteMode();
		} else {
			mConvList.exitMultiDeleteMode();
			View rightView = MessageUtils.getTitleMenuSearch(getContext(), null);
			addConvListRightTitleView(rightView);
		}
	}

	private final OnKeyListener mThreadListKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down events are handled, so the matching key-up is passed on unconsumed.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL: {
				long id = 0;
				// The selected row id is used only in conversation mode; otherwise the id stays 0
				// and no delete starts, but the DEL key is still consumed.
				if (MessageUtils.isConversationMode(getContext())) {
					id = mConvList.getSelectedItemId();
				}
				if (id > 0) {
					confirmDeleteThread(id, mQueryHandler);
				}
				return true;
			}
			}
			return false;
		}
	};

	public static void confirmDeleteThread(long threadId,
			AsyncQueryHandler handler) {
		Conversation.startQueryHaveLockedMessages(handler, threadId, 1802);
	}

	public boolean onKeyDownConversationList(int keyCode, KeyEvent event) {
		// Back first leaves delete mode inside unread mode, then leaves unread mode and reloads
		// all conversations, then goes home when not in delete mode, and otherwise exits delete
		// mode through handleBack.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mConvListAdapter == null) {
				result = super.onKeyDown(keyCode, event);
			} else if (mConvListAdapter.isUnreadMode()) {
				if (mConvListAdapter.isDeleteMode()) {
					mConvListAdapter.setDeleteMode(false);
				} else {
					mConvListAdapter.setUnreadMode(false);
					setTitle(R.string.loading);
					mConvListAdapter.setIsNewQuery(true);

					mConvListAdapter.asyncLoadCursor();
				}
			} else if (!mConvListAdapter.isDeleteMode()) {
				// Outside unread mode and outside delete mode, back sends the user to the home
				// screen and reports the key as handled.
				CommonLib.showHome(getContext());
			} else {
				if (!handleBack()) {
					result = super.onKeyDown(keyCode, event);
				}
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private boolean handleBack() {
		// Returns false when not in delete mode, letting the caller fall back to the default key
		// handling.
		boolean handled = false;
		if (isDeleteMode()) {
			getDeleteAdapter().setDeleteMode(false);
			handled = true;
		}
		return handled;
	}

	/**
	 * Used as the yes-button handler of the confirm dialog; a thread id of -1 means delete all
	 * threads instead of one.
	 */
	public static class DeleteThreadListener implements
			DialogInterface.OnClickListener {
		private final long mThreadId;
		private final AsyncQueryHandler mHandler;
		private final Context mContext;
		/**
		 * Created in onClick and dismissed by ThreadListQueryHandler when the token-1801 delete
		 * completes; cleared to null so a second dismiss does nothing.
		 */
		private ProgressDialog mProgressDialog;
		private boolean mDeleteLockedMessages;

		public void showProgressDialog() {
			mProgressDialog = CommonLib.createDeletingDialog(mContext);
			mProgressDialog.show();
		}

		public void dismissProgressDialog() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		public DeleteThreadListener(long threadId, AsyncQueryHandler handler,
				Context context) {
			mThreadId = threadId;
			mHandler = handler;
			mContext = context;
		}

		public void setDeleteLockedMessage(boolean deleteLockedMessages) {
			mDeleteLockedMessages = deleteLockedMessages;
		}

		@Override
		public void onClick(DialogInterface dialog, final int whichButton) {
			showProgressDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					MessageUtils.handleReadReport(mContext, mThreadId,
							129, new Runnable() {
								@Override
								public void run() {
									// Token 1801 is the one onDeleteComplete matches to dismiss
									// this listener's progress dialog.
									int token = 1801;
									if (mThreadId == -1) {
										Conversation.startDeleteAll(mHandler,
												token, mDeleteLockedMessages);
									} else {
										Conversation.startDelete(mHandler,
												token, mDeleteLockedMessages,
												mThreadId);
									}
								}
							});
				}
			}).start();
		}
	}

	private final class ThreadListQueryHandler extends AsyncQueryHandler {
		/**
		 * Holds the most recent listener so onDeleteComplete can dismiss its progress dialog; each
		 * new 1802 result replaces it.
		 */
		private DeleteThreadListener mDeleteThreadListener;

		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case 1802:
				// The cookie is the thread id passed when the query was started, with -1 selecting
				// the delete-all message.
				long threadId = (Long) cookie;

				mDeleteThreadListener = new DeleteThreadListener(threadId,
						mQueryHandler, getContext());
				// A non-empty cursor counts as having locked messages; a null or empty one does
				// not.
				ConvListScreen.confirmDeleteThreadDialog(mDeleteThreadListener,
						threadId == -1,
						cursor != null && cursor.getCount() > 0, getContext());
				break;
			default:
				Log.e("ConvListScreen",
						"onQueryComplete called with unknown token " + token);
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			// Only the 1801 thread delete updates the UI; other tokens, including the 1803
			// obsolete-thread cleanup, are ignored.
			switch (token) {
			case 1801:
				if (mDeleteThreadListener != null) {
					mDeleteThreadListener.dismissProgressDialog();
				}
				MessagingNotification
						.nonBlockingUpdateNewMessageIndicator(getContext(),
								false, false); 
				MessagingNotification
						.updateSendFailedNotification(getContext());
				break;
			default:
				break;
			}
		}
	}

	public static void confirmDeleteThreadDialog(DeleteThreadListener listener,
			boolean deleteAll, boolean hasLockedMessages, Context context) {
		View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
		TextView msg = (TextView) contents.findViewById(R.id.message); 
		msg.setText(deleteAll ? R.string.confirm_delete_all_conversations
				: R.string.confirm_delete_conversation);
		CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked); 
		// the locked-messages option is always hidden
		hasLockedMessages = false;
		if (!hasLockedMessages) {
			checkbox.setVisibility(View.GONE);
		} else {
			listener.setDeleteLockedMessage(checkbox.isChecked());
			checkbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setDeleteLockedMessage(checkbox.isChecked());
				}
			});
		}
		new AlertDialog.Builder(context).setTitle(R.string.confirm_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, null)
				.setView(contents).show();
	}

	public void gotoBackground() {
		// Listeners are cleared before the adapter is told it went to the background, even when no
		// adapter exists yet.
		Contact.clearAllListeners();
		if (mConvListAdapter != null) {
			mConvListAdapter.gotoBackground();
		}
	}
	
	/**
	 * Rebuilds the right title area with a new search view whenever the
	 * pref_key_recommend_checkdate value changes, so the recommend image is re-evaluated; all
	 * other keys are ignored.
	 */
	final class OnGameCenterClickPrefChanged implements SharedPreferences.OnSharedPreferenceChangeListener {
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        
	        if ("pref_key_recommend_checkdate".equals(key)) {
	        	View rightView = MessageUtils.getTitleMenuSearch(getContext(), null);
	        	addConvListRightTitleView(rightView);
	        }
	    }
	}


}
