/*
 * Lets the user pick a notification sound from two collapsible lists and save it under a
 * preference key taken from the launching intent. The first list holds built-in sounds headed by
 * default and silent rows, and the second holds MP3 files on external storage. onStart builds both
 * adapters, then initListView finds the stored URI and expands and checks the matching list, then
 * refreshListView applies the expand flags. Tapping a custom row previews it after a short delay
 * and keeps its URI in mSampleRingtoneUri until OK writes it through PreferenceHelper.
 */
package com.caltelix.msg.ui;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.Ringtone;
import com.caltelix.msg.util.PreferenceHelper;

/**
 * Implements Runnable so the activity itself can be posted to mHandler as the delayed preview
 * task.
 */
public class RingtoneList extends BaseLangActivity implements Runnable {
	ListView mSysListView;
	ListView mCustomListView;
	View mToggleSys;
	View mToggleCustom;
	View mDividerLine;
	private Handler mHandler = new Handler();
	/**
	 * Expand flags for each section, which refreshListView turns into visibility and toggle icons.
	 */
	private boolean mShowSysRingtone = false;
	private boolean mShowCustomRingtone = false;
	TextView title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ringtone_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initRes();
	}
	
	/**
	 * Wires the title, section headers and OK/Cancel buttons; the list views are looked up later,
	 * in onStart.
	 */
	private void initRes() {
		title = (TextView) findViewById(R.id.tv_titlebar);
		title.setText(R.string.app_name);
		mDividerLine = findViewById(R.id.divider);
		View tvSysRingtone = findViewById(R.id.tv_sys_ringtone);
		View tvCustomRingtone = findViewById(R.id.tv_custom_ringtone);
		mToggleCustom = findViewById(R.id.toggle_custom);
		mToggleSys = findViewById(R.id.toggle_sys);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Headers act as an accordion: opening one section closes the other, while tapping
				// an open header just closes it, so both may be collapsed. For example, with
				// system open, tapping custom sets custom true and system false.
				switch (v.getId()) {
				case R.id.tv_sys_ringtone:
					mShowSysRingtone = !mShowSysRingtone;
					if (mShowSysRingtone) {
						mShowCustomRingtone = false;
					}
					break;
				case R.id.tv_custom_ringtone:
					mShowCustomRingtone = !mShowCustomRingtone;
					if (mShowCustomRingtone) {
						mShowSysRingtone = false;
					}
					break;
				}
				refreshListView();
			}
		};
		tvSysRingtone.setOnClickListener(onClickListener);
		tvCustomRingtone.setOnClickListener(onClickListener);
		
		View btnOk = findViewById(R.id.btn_ok);
		View btnCancel= findViewById(R.id.btn_cancel);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves only when a preview URI was chosen during this visit and the intent
				// carries a key; otherwise OK closes without changing the stored value.
				if (mSampleRingtoneUri != null && getIntent() != null && getIntent().getStringExtra("com.caltelix.msg.EXTRA_PREFERENCE_KEY") != null) {
					String key = getIntent().getStringExtra("com.caltelix.msg.EXTRA_PREFERENCE_KEY");
					PreferenceHelper.setRingtone(RingtoneList.this, key, mSampleRingtoneUri.toString());
				}
				finish();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initListView() {
		Uri currentRingtoneUri;
		// Reads the stored URI under the intent's key, falling back to "pref_key_ringtone" when no
		// key was passed; null means nothing is stored.
		if (getIntent() != null && getIntent().getStringExtra("com.caltelix.msg.EXTRA_PREFERENCE_KEY") != null) {
			String key = getIntent().getStringExtra("com.caltelix.msg.EXTRA_PREFERENCE_KEY");;
			currentRingtoneUri = PreferenceHelper.getRingtoneUri(this, key, null);
		}else {
			currentRingtoneUri = PreferenceHelper.getRingtoneUri(this, "pref_key_ringtone", null);
		}
		// The system list is searched first, so a null or default URI resolves there through the
		// fixed positions in findInListView.
		int pos =findInListView(mSysListView, currentRingtoneUri);
		if(pos !=-1){
			mShowSysRingtone = true;
			mSysListView.setSelection(pos);
			((RingtoneListAdapter)mSysListView.getAdapter()).setChecked(pos);
		}else{
			// Any URI not matched in the system list expands the custom list, whether or not it is
			// found there.
			pos = findInListView(mCustomListView, currentRingtoneUri);
			mShowCustomRingtone = true;
			mCustomListView.setSelection(pos);
			((RingtoneListAdapter)mCustomListView.getAdapter()).setChecked(pos);
		}
		
	}
	
	private  int findInListView(ListView listView,Uri value){
		int pos = -1;
		// These fixed indexes match the two MatrixCursor rows added first in
		// initSystemRingtoneList: position 0 is default (id -2) and position 1 is silent (id -1).
		if (value == null) {
			pos = 1; //无铃声的index
		} else if (RingtoneManager.isDefault(value) ) {
			pos = 0;//默认铃声的index
		}else{
			ListAdapter adapter = listView.getAdapter();
			int length = adapter.getCount();
			// 将value与列表中逐个值比较，找出value对应的index
			for (int i = 0; i < length; i++) {
				Cursor item = (Cursor) adapter.getItem(i);
				// Rows without a cursor are skipped; for the rest, RingtoneItem builds the row's
				// URI, which is compared with equals.
				if(item == null){
					continue;
				}
				RingtoneListAdapter.RingtoneItem data = new RingtoneListAdapter.RingtoneItem(item);
				if(value.equals(data.mValue)){
					pos = i;
					break;
				}
			}
		}
		return pos;
	}
	
	/**
	 * Only the system section hides the divider when expanded; the custom section changes only its
	 * own list and icon.
	 */
	protected void refreshListView() {
		if(mShowSysRingtone){
			mSysListView.setVisibility(View.VISIBLE);
			mDividerLine.setVisibility(View.GONE);
			mToggleSys.setBackgroundResource(R.drawable.contract);
		}else{
			mSysListView.setVisibility(View.GONE);
			mDividerLine.setVisibility(View.VISIBLE);
			mToggleSys.setBackgroundResource(R.drawable.expand);
		}
		if(mShowCustomRingtone){
			mCustomListView.setVisibility(View.VISIBLE);
			mToggleCustom.setBackgroundResource(R.drawable.contract);
		}else{
			mCustomListView.setVisibility(View.GONE);
			mToggleCustom.setBackgroundResource(R.drawable.expand);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Adapters must exist before initListView reads them, and refreshListView must run after
		// initListView sets the flags.
		initSystemRingtoneList();
		initCustomRingtoneList();
		initListView();
		refreshListView();
	}

	private void initSystemRingtoneList() {
		mSysListView =(ListView) findViewById(R.id.system_ringtone_list);
		// The third column is a quoted constant holding the content URI, so the matrix rows and
		// queried rows share the same three columns and MergeCursor can join them.
		String[] defRingtoneInfo = new String[]{"_id", "title","\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""};
		MatrixCursor matrixCursor =new MatrixCursor(defRingtoneInfo);
	    matrixCursor.addRow(new String[]{"-2", getString(R.string.ringtone_default), "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""});
	    matrixCursor.addRow(new String[]{"-1", getString(R.string.ringtone_silent), "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""});
	    
	    // managedQuery ties the cursor to the activity lifecycle; only sounds flagged as
	    // notifications are returned, sorted by title.
	    Cursor cursor = managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { "_id", "title",
				"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"" }, "is_notification = 1",
				"title ASC");
	    
	    Cursor cursors[] = new Cursor[2];
	    cursors[0]=matrixCursor;
	    cursors[1]=cursor;
	    
	  	// The merge puts the two fixed rows at positions 0 and 1 ahead of the queried sounds,
	  	// which findInListView relies on.
	  	final MergeCursor mergeCursor = new MergeCursor(cursors); 
	    
		final RingtoneListAdapter adapter = new RingtoneListAdapter(this,mergeCursor);
		mSysListView.setAdapter(adapter);
		mSysListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the row is passed to its radio button, then the custom list's check is
				// cleared so only one list shows a selection.
				view.findViewById(R.id.btn_radio).performClick();
				((RingtoneListAdapter)mCustomListView.getAdapter()).resetCheced();
			}
		});
	}
	
	private void initCustomRingtoneList() {
		mCustomListView =(ListView) findViewById(R.id.custom_ringtone_list);
		// Filters by the MIME type the platform maps to "mp3", so other audio formats on external
		// storage are not listed.
		Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "title",
				"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"" }, "mime_type = '" + 
				MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3") + "'",
				"title ASC");
		final RingtoneListAdapter adapter = new RingtoneListAdapter(this,cursor);
		mCustomListView.setAdapter(adapter);
		mCustomListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.findViewById(R.id.btn_radio).performClick();
				((RingtoneListAdapter)mSysListView.getAdapter()).resetCheced();
				// Unlike the system list, a custom tap also builds the row's URI and starts a
				// preview, which is what sets mSampleRingtoneUri.
				RingtoneListAdapter.RingtoneItem data = new RingtoneListAdapter.RingtoneItem((Cursor)adapter.getItem(position));
				playRingtone(data.mValue);
			}
		});
	}
	
	private Ringtone mPreviousRingtone;
	private Uri mSampleRingtoneUri;
	public void playRingtone(Uri ringtone) {
		// Cancelling the pending task first debounces rapid taps: each tap restarts the 300 ms
		// wait, so only the last chosen URI plays.
		mHandler.removeCallbacks(this);
		mSampleRingtoneUri = ringtone;
		Log.d("RingtoneList", "mSampleRingtone:" + mSampleRingtoneUri);
		mHandler.postDelayed(this, 300);
	}
	
	public void run() {
		// Reads mSampleRingtoneUri when the task fires, not when it was posted.
		Ringtone ringtone = getRingtone(mSampleRingtoneUri);
		if (ringtone != null) {
			ringtone.play();
		}
	}

	public Ringtone getRingtone(Uri ringtoneUri) {
		// Stopping the previous instance first keeps at most one preview sounding.
		if (mPreviousRingtone != null) {
			mPreviousRingtone.stop();
		}
		Ringtone ringtone = null;
		try {
			ringtone = Ringtone.getInstance(this);
			ringtone.open(ringtoneUri);
			mPreviousRingtone = ringtone;
		} catch (Exception ex) {
			Log.e("RingtoneList", "Failed to open ringtone " + ringtoneUri);
			ringtone = null;
		}
		return ringtone;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopAnyPlayingRingtone();
	}

	@Override
    protected void onPause() {
		super.onPause();
		stopAnyPlayingRingtone();
	}

	/**
	 * Shared by onPause and onStop so playback ends as soon as the activity leaves the foreground.
	 */
	private void stopAnyPlayingRingtone() {
		if (mPreviousRingtone != null) {
			mPreviousRingtone.stop();
		}
	}

}
