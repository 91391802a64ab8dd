/*
 * Shows the message folders (labels) as a themed list with a custom title bar, a footer row for
 * adding a folder, and either an ad layout or an upgrade banner. onFinishInflate looks up the
 * views, builds the title bar and list listeners, and then creates the adapter, which registers a
 * message observer. The host must forward lifecycle calls (onResume, gotoBackground, onDestroy),
 * context-menu picks, options picks and key presses to the public ...LabelList methods. Folder
 * actions go through dialogs that check names against MessageUtils.getFolderNames and then ask the
 * adapter to insert, rename, delete or empty a folder; emptying deletes the messages on a worker
 * thread.
 */
package com.caltelix.msg.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.provider.SmsDraft;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.ui.LabelListAdapter;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.LabelUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Comparator;

public class LabelListScreen extends FrameLayout{

	/**
	 * Created only in populateData, so it stays null until then; several methods use it without a
	 * null check.
	 */
	private LabelListAdapter mLabelListAdapter;
	private ListView mLabelList=null;

	private LinearLayout mLabelListLeftContainer;
	private TextView mLabelListCenterTextView;
	private TextView mLabelListCountTextView;
	private LinearLayout mLabelListRightContainer;

	private SharedPreferences mTempPrefs;
	/**
	 * Kept in a field because SharedPreferences holds its change listeners only weakly, so an
	 * unreferenced listener could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mGameCenterClickPrefListner = new OnGameCenterClickPrefChanged();
	private Handler mHandler = new Handler();
	private LinearLayout mGoogleAdLayout;
	private RelativeLayout mActionRemoveAd;

	public LabelListScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LabelListScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LabelListScreen(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		Log.d("LabelListScreen","onFinishInflate...");
		super.onFinishInflate();
		// listen for recommend check date changes to refresh the title bar icons
		mTempPrefs = PreferenceHelper.getTempPref(getContext());
		mTempPrefs.registerOnSharedPreferenceChangeListener (mGameCenterClickPrefListner);

		ThemeManager.applyWindowViewBackground(this);
		mLabelList = (ListView)findViewById(android.R.id.list);
		mGoogleAdLayout = (LinearLayout) findViewById(R.id.googleAd_layout);
		mActionRemoveAd = (RelativeLayout) findViewById(R.id.action_rmad_view);
		// Order matters here: the title-bar step adds the list header and finds the title
		// containers that initLabelListView fills, and both header and footer are added before
		// populateData sets the adapter.
		initLableListTitleBar();
		initLabelListView();
		populateData();
	}

	private void initLableListTitleBar(){

		// All four title views are looked up inside the custom_titlebar include, so ids that
		// repeat elsewhere in the layout are not picked up by mistake.
		mLabelListLeftContainer = (LinearLayout)(findViewById(R.id.custom_titlebar)).findViewById(R.id.left_container);
		mLabelListRightContainer = (LinearLayout)(findViewById(R.id.custom_titlebar)).findViewById(R.id.right_container);
		mLabelListCenterTextView = (TextView)(findViewById(R.id.custom_titlebar)).findViewById(R.id.center_tv);
		mLabelListCountTextView = (TextView)(findViewById(R.id.custom_titlebar)).findViewById(R.id.center_tv_count);
		
		View labelListCustomeTitleBar = (findViewById(R.id.custom_titlebar)).findViewById(R.id.custom_titlebar);
		ThemeManager.applyTitleBackground(labelListCustomeTitleBar);
		ThemeManager.applyTextTitleColor(mLabelListCenterTextView);
		ThemeManager.applyTextContentColor(mLabelListCountTextView);
		MessageUtils.addEmptyHeaderView(mLabelList);
		
		ThemeManager.applyTextTitleColor(mLabelListCenterTextView);
	}

	private void initLabelListView(){

		ThemeManager.applyFolderListView(mLabelList);

		View leftView = MessageUtils.getTitleMenuNew(getContext(), null);
		View rightView = MessageUtils.getTitleMenuSearch(getContext(), null);
		setLabelListLeftTitleView(leftView);
		addLabelListRightTitleView(rightView);
		setTitle(getContext().getString(R.string.folder_list), Gravity.CENTER, 17);

		// The footer is always the last list position (getCount() - 1); the click handler and the
		// context menu both use that to tell the "add folder" row apart from real labels.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.label_list_footer, null); 

		TextView textView = ((TextView)(view.findViewById(R.id.label_name)));
		textView.setText(R.string.add_new_folder);
		mLabelList.addFooterView(view);
		mLabelList.setOnCreateContextMenuListener(mContextMenuListener);

		ThemeManager.applyItemFromText(textView);
		
		mLabelList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClickLabelList(mLabelList, view, position, id);
			}			
		});
		mActionRemoveAd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Remove Ad
				MobclickAgent.onEvent(mContext, "UpgradePro");
				// Opens the store page of the pro key package; searchMarket shows a toast if no
				// app can handle the market URI.
				searchMarket("market://details?id=com.caltelix.msg.pro.key1");
			}
		});
	}
	/**
	 * With the pro key installed both ad views are hidden; otherwise a device set to country CN
	 * gets the ad layout and every other country gets the upgrade banner.
	 */
	public void setAdLayout(){
		if(MmsApp.IS_PRO_KEY_INSTALLED){
			mActionRemoveAd.setVisibility(View.GONE);
			mGoogleAdLayout.setVisibility(View.GONE);
		}else{
			if(getResources().getConfiguration().locale.getCountry().equals("CN")){
				mGoogleAdLayout.setVisibility(View.VISIBLE);
				mActionRemoveAd.setVisibility(View.GONE);
			}else{
				mActionRemoveAd.setVisibility(View.VISIBLE);
				mGoogleAdLayout.setVisibility(View.GONE);
			}
			
			
		}
	}
	
	public void adjustAd(){
		// alternate between the own upgrade banner (1) and the admob layout (2) on each call
		if(!MmsApp.IS_PRO_KEY_INSTALLED ){
			// Any stored value other than 1 or 2 leaves both views unchanged and is never
			// rewritten, so the alternation stops. commit() writes synchronously, so the next call
			// reads the new value.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
			int type = settings.getInt("ad_type", 1);
			Log.d("Admob", "type " + type);
			if(type == 1){
				mGoogleAdLayout.setVisibility(View.GONE);
				mActionRemoveAd.setVisibility(View.VISIBLE);			
				settings.edit().putInt("ad_type", 2).commit();
			}else if(type == 2){
				mActionRemoveAd.setVisibility(View.GONE);			
				mGoogleAdLayout.setVisibility(View.VISIBLE);
				settings.edit().putInt("ad_type", 1).commit();
			}			
		}
	}
	/**
	 * Returns true when the store activity was started and false when the system found no activity
	 * for the URI.
	 */
	boolean searchMarket(String url) {

		boolean marketAvaliable = true;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));

		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.market_unavaliable, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			marketAvaliable = false;
		}
		return marketAvaliable;
	}

	public void populateData(){
		mLabelListAdapter = new LabelListAdapter(getContext());
		mLabelList.setAdapter(mLabelListAdapter);
		// Pairs with onDestroy, which unregisters the observer; each call makes a new adapter and
		// registers a new observer.
		mLabelListAdapter.registerMessageObserver();
	}

	protected void onListItemClickLabelList(ListView l, View v, int position, long id) {
		Log.d("LabelListScreen","onListItemClick() position:"+position);
		if (mLabelListAdapter != null) {
			// Position 0 is the empty header, so label rows are offset by one. Example: with 3
			// labels getCount() is 5; position 2 opens label index 1, and position 4 (the footer)
			// opens the new-folder dialog.
			if (position < l.getCount() -1) {
				long lableId = mLabelListAdapter.getLabelId(position - 1);
				LabelUtils.startMessageList(getContext(), lableId);
			} else {
				showNewFolderDialog();
			}
		}
	}

	/**
	 * Pre-fills the name field with a name that no existing folder uses, then on OK checks the
	 * typed name for duplicates before asking the adapter to insert it.
	 */
	private void showNewFolderDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.add_new_folder);
		final String[] folderNames = MessageUtils.getFolderNames(getContext());
		// The alphabetic sort runs first, and the suffix sort below then reorders it so that
		// numbered default names come in ascending number order.
		Arrays.sort(folderNames, String.CASE_INSENSITIVE_ORDER);

		final View view = LayoutInflater.from(getContext()).inflate(R.layout.add_new_label, null); 
		final EditText content = (EditText) view.findViewById(R.id.new_label);

		builder.setView(view);
		Comparator<String> bySuffix = new Comparator<String>(){

			@Override
			public int compare(String object1, String object2) {
				// Text after the default-name prefix is parsed as a number; if parsing fails the
				// value stays 0. compare never returns 0, so two equal suffixes still get an
				// order. Example: with prefix P, "P3" gives 3 and "P12" gives 12, so P3 sorts
				// before P12.
				int suffix1=0,suffix2=0;
				String name = getContext().getString(R.string.default_new_folder_content);
				try{
					suffix1 = Integer.parseInt(object1.substring(name.length()));
					suffix2 = Integer.parseInt(object2.substring(name.length()));
				}catch(Exception e){
					
				}
				//for default folder name, number is large at tail, so it can ensure the value is not equal
				//in other case, the order is original, so it doesn't matter
				return suffix1 > suffix2 ? 1 : -1;
			}};
			Arrays.sort(folderNames, bySuffix);


			// The watcher is added before the text is set, so the generated name also passes
			// through it.
			content.addTextChangedListener(mTextWacher); 
			String text = content.getText().toString();
			String name = getContext().getString(R.string.default_new_folder_content);
			// Because the names are in ascending suffix order, one pass can move past a run of
			// taken names. Example with prefix P and folders P, P1, P2: "P" matches P and becomes
			// "P1", then matches P1 and becomes "P2", then matches P2 and becomes "P3".
			for(int i = 0; i < folderNames.length;i++){
				int numPart = 0;
				if(text.trim().equals(folderNames[i])){
					//if the text end with number, we need parse it 
					if(Character.isDigit(text.charAt(text.length() - 1))){
						try{
							numPart = Integer.parseInt(text.substring(name.length()));
							text = name + (numPart + 1);
						}catch(Exception e){
						}
					}else{
						text += "" + 1;
					}
				}
			}
			content.setText(text);
			// A fresh, unsorted copy of the names, read when the dialog is built; the OK handler
			// checks against this copy.
			final String[] names = MessageUtils.getFolderNames(getContext());
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = content.getText().toString();
					// The trimmed text must not equal any existing name; a duplicate shows a
					// toast, passes false to wantDialogDismiss and returns before anything is
					// inserted. Empty text only shows a toast.
					if(!TextUtils.isEmpty(text)){
						for(int i = 0; i < names.length; i ++){
							if(text.trim().equals(names[i])){
								Toast.makeText(getContext(), R.string.duplicate_folder_name, Toast.LENGTH_SHORT).show();
								MessageUtils.wantDialogDismiss( dialog, false);
								return;
							}
						}
						MessageUtils.wantDialogDismiss(dialog, true);
						mLabelListAdapter.insertUserLable(text);
					}else{
						Toast.makeText(getContext(), R.string.folder_null_not_save, Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MessageUtils.wantDialogDismiss(dialog, true);
				}
			});
			builder.show();
	}

	/**
	 * textSize is taken in scaled pixels (sp), so it follows the user's font-size setting.
	 */
	public void setTitle(CharSequence title, int gravity, int textSize) {
		mLabelListCenterTextView.setText(title);
		mLabelListCenterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		mLabelListCenterTextView.setGravity(gravity);
	}

	private void setLabelListLeftTitleView(View view) {
		// Index 0 puts the view before anything already in the left container.
		if (view != null)
			mLabelListLeftContainer.addView(view, 0);
	}

	private void addLabelListRightTitleView(View view) {
		addLabelListRightTitleView(view, true);
	}

	private void addLabelListRightTitleView(View view, boolean addDivider) {
		if (view != null) {
			if (addDivider) {
				MessageUtils.getTitleDivider(getContext());
			}
			View rightRecommendView = MessageUtils.getRecommendImgView(getContext(), null);
			// The container is cleared before it is refilled, so repeated calls from the
			// preference listener replace the views instead of adding more. The recommend view is
			// added only without the pro key, and the given view always goes last.
			mLabelListRightContainer.removeAllViews();
			if(!MmsApp.IS_PRO_KEY_INSTALLED){
				mLabelListRightContainer.addView(rightRecommendView);
			}
			mLabelListRightContainer.addView(view);
		}
	}

	final class OnGameCenterClickPrefChanged implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			// Only the recommend check-date key rebuilds the right side of the title bar; changes
			// to other keys in the temp prefs are ignored.
			if("pref_key_recommend_checkdate".equals(key)){
				View rightView = MessageUtils.getTitleMenuSearch(getContext(),null);
				addLabelListRightTitleView(rightView);
			}
		}
	}


	private OnCreateContextMenuListener mContextMenuListener =
			new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			// The header shows the adapter's current label name, not one looked up from the
			// long-pressed row.
			menu.setHeaderTitle(mLabelListAdapter.getLabelName());

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;	

			// Rename (51), delete (52) and empty (54) are offered only for user labels, and never
			// for the footer row; onContextItemSelectedLabelList handles these same ids.
			if (mLabelListAdapter.isUserLabel() && position<mLabelList.getCount()-1) {
				menu.add(0, 51, 0, R.string.rename);
				menu.add(0, 52, 0, R.string.delete_folder);
				menu.add(0, 54, 0, R.string.empty_folder);
			}
		}
	};

	public void gotoBackground(){
		// gotoBackground and onResume pass on to the adapter only after populateData has created
		// it.
		if (mLabelListAdapter != null) {
			mLabelListAdapter.gotoBackground();
		}
	}
	public void onResume(){
		if (mLabelListAdapter != null) {
			mLabelListAdapter.gotoFront();
		}	
	}

	public boolean onContextItemSelectedLabelList(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			// The header count is subtracted so that the menu position becomes an adapter index;
			// the result of getItem is not kept.
			mLabelListAdapter.getItem(info.position - mLabelList.getHeaderViewsCount());
		}
		switch (item.getItemId()) {
		case 51:
			showEditDialog();
			break;

		case 52:
			// A folder that still holds messages is not deleted: the user only gets a warning. An
			// empty folder goes to the delete confirmation.
			if(Label.getSmsCount(mLabelListAdapter.getLabelId(),getContext())>0){
				showWarnDialog(mLabelListAdapter.getLabelName());
			}else{
				confirmDeleteLabelDialog();	
			}
			break;

			case 54:
				// A folder with messages goes to the confirm-and-delete dialog; an empty one only
				// gets a notice. The method returns true for every item id.
				if(Label.getSmsCount(mLabelListAdapter.getLabelId(),getContext())>0){
					showEmptyFolderDialog();
				}else{
					showWarnEmptyFolderDialog();
				}
				break;
		}
		return true;
	}

	private void showEditDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.rename);
		final EditText et = new EditText(getContext());
		final String[] folderNames = MessageUtils.getFolderNames(getContext());
		et.setLines(1);
		et.setText(mLabelListAdapter.getLabelName());
		builder.setView(et);
		et.addTextChangedListener(mTextWacher); 
		// The id is read once, when the dialog opens, and this captured value is the one renamed
		// on OK.
		final long labelId = mLabelListAdapter.getLabelId();
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = et.getText().toString();
				// Same rules as for a new folder: empty text only shows a toast, and a trimmed
				// name equal to an existing one keeps the dialog open.
				if(!TextUtils.isEmpty(text)){
					for(int i = 0; i < folderNames.length; i ++){
						if(text.trim().equals(folderNames[i])){
							Toast.makeText(getContext(), R.string.duplicate_folder_name, Toast.LENGTH_SHORT).show();
							MessageUtils.wantDialogDismiss( dialog, false);
							return;
						}
					}
					MessageUtils.wantDialogDismiss( dialog, true);
					mLabelListAdapter.updateUserLabel(et.getText().toString(), labelId);
				}else{
					Toast.makeText(getContext(), R.string.folder_null_not_save, Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageUtils.wantDialogDismiss(dialog, true);
			}
		});
		builder.show();


	}


	private void showEmptyFolderDialog(){
		AlertDialog.Builder 	mEmptyDg = new AlertDialog.Builder(getContext());

		mEmptyDg.setTitle(R.string.dg_title_empty);
		mEmptyDg.setMessage(R.string.dg_summary_empty);
		mEmptyDg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				final ProgressDialog progressDialog = CommonLib.createDeletingDialog(getContext());
				progressDialog.show();

				// The deletes run off the UI thread while the progress dialog is showing. Each
				// summary row of this label gives a message id and a type, and the id is deleted
				// from the provider that matches the type; any other type is skipped.
				new Thread(new Runnable() {
					public void run() {
						Uri mLabelSummary = ContentUris.withAppendedId(MessageSummary.LABEL_URI,
								mLabelListAdapter.getLabelId());
						Cursor mCursorSummary= null;							
						String[] projection = { "mid", "type" };

						mCursorSummary = SqliteWrapper.query(getContext(), mLabelSummary,
								projection, null, null,
								null);
						if (mCursorSummary != null) {
							try {
								while (mCursorSummary.moveToNext()) {

									long sms_id = 0;
									int type = 0;
									sms_id = mCursorSummary.getLong(mCursorSummary.getColumnIndex("mid"));							
									type = mCursorSummary.getInt(mCursorSummary.getColumnIndex("type") );

									// 1: sms, 2: mms, 5: sms draft, 4: caltelix message
									if (type == 1) {
										SqliteWrapper.delete(getContext(), Telephony.Sms.CONTENT_URI,Telephony.Sms._ID + "=" +sms_id, null);							
									}else if (type == 2) {							
										SqliteWrapper.delete(getContext(), Telephony.Mms.CONTENT_URI, Telephony.Mms._ID+"="+sms_id, null);									
									}else if (type == 5) {
										SqliteWrapper.delete(getContext(), SmsDraft.CONTENT_URI,"_id=" +sms_id, null);
									}else if(type == 4){
										SqliteWrapper.delete(getContext(), CaltelixMsg.CONTENT_URI,"_id=" +sms_id, null);
									}					

								}

							} finally {

								// The cursor is closed in finally, so it is released even if a
								// delete throws.
								mCursorSummary.close();
							}
						}

						// Reached after the cursor loop, or straight away when the query returned
						// null.
						progressDialog.dismiss();
					}
				}).start();
			}
		});
		mEmptyDg.setNegativeButton(android.R.string.no, null);
		mEmptyDg.show();
	}

	// strips a trailing backquote as soon as it is typed
	TextWatcher mTextWacher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() <= 0) {
				return;
			}

			// Only the last character is checked, so a backquote typed or pasted in the middle
			// stays. Deleting inside afterTextChanged fires the watcher again; that second pass
			// finds no trailing backquote and stops.
			int editStart = s.length()-1;
			int editEnd = s.length();

			char temp = s.charAt(editStart);
			if(temp == '`'){
				s.delete(editStart, editEnd);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	private void showWarnDialog(String folderName) {

		AlertDialog.Builder warndg = new AlertDialog.Builder(getContext());
		// The folder name is put into the format placeholder of the warning text.
		String warnMsg = (getResources().getString(R.string.dg_summary_warn_msg, folderName));

		warndg.setTitle(R.string.dg_title_warn);
		warndg.setCancelable(true);
		warndg.setIcon(android.R.drawable.ic_dialog_alert);
		warndg.setMessage(warnMsg);
		warndg.setPositiveButton(android.R.string.yes, null);
		warndg.show();
	}


	private void confirmDeleteLabelDialog() {

		AlertDialog.Builder mConfirmDg = new AlertDialog.Builder(getContext());

		mConfirmDg.setTitle(R.string.dg_title_delete_label);
		mConfirmDg.setIcon(android.R.drawable.ic_dialog_alert);
		mConfirmDg.setCancelable(true);
		mConfirmDg.setMessage(R.string.dg_msg_delete_label);
		mConfirmDg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the adapter's current label; this path is reached only for folders with
				// no SMS count.
				mLabelListAdapter.deleteUserLabel() ;
			}
		}
				);
		mConfirmDg.setNegativeButton(android.R.string.no, null);
		mConfirmDg.show();

	}

	private void showWarnEmptyFolderDialog() {

		AlertDialog.Builder warndg = new AlertDialog.Builder(getContext());

		warndg.setTitle(R.string.dg_title_empty);
		warndg.setMessage(R.string.dg_warn_empty);

		warndg.setIcon(android.R.drawable.ic_dialog_alert);
		warndg.setPositiveButton(android.R.string.yes, null);
		warndg.show();
	}


	private void confirmEmptyLabelDialog() {

		AlertDialog.Builder mConfirmEmptyDg = new AlertDialog.Builder(getContext());

		mConfirmEmptyDg.setTitle(R.string.dg_title_empty_label);
		mConfirmEmptyDg.setIcon(android.R.drawable.ic_dialog_alert);
		mConfirmEmptyDg.setCancelable(true);
		mConfirmEmptyDg.setMessage(R.string.dg_msg_empty_label);
		// OK does not empty the folder straight away; it checks the count again and opens either
		// the final confirmation or the notice that the folder is already empty.
		mConfirmEmptyDg.setPositiveButton(R.string.dg_button_empty, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Label.getSmsCount(mLabelListAdapter.getLabelId(),getContext())>0){
					showEmptyFolderDialog();
				}else{
					showWarnEmptyFolderDialog();
				}
			}
		}
				);
		mConfirmEmptyDg.setNegativeButton(android.R.string.no, null);
		mConfirmEmptyDg.show();

	}

	public boolean onOptionsItemSelectedLabelList(int itemid){
		// Ids 1 and 3 return false after opening their dialog; any other id returns true without
		// doing anything.
		switch (itemid) {

		case 1:
			confirmEmptyLabelDialog();
			break;

		case 3:
			showEditDialog();
			break;
		default:
			return true;
		}
		return false;
	}

	public boolean onKeyDownLabelList(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes to the home screen and is consumed; other keys go on to the default View
		// handling.
		case KeyEvent.KEYCODE_BACK:
			CommonLib.showHome(getContext());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onDestroy() {
		// Needs populateData to have run, since the adapter is used without a null check.
		mLabelListAdapter.unregisterMessageObserver();
	}
}
