/*
 * Lets the user choose a vibration pattern for a preference key passed in the launching intent,
 * through a list dialog over an otherwise blank activity. Presets come from two parallel arrays,
 * one of stored values and one of labels, with index 4 being the custom entry. Tapping a preset
 * previews it and keeps it pending until OK writes it. The custom entry opens an editor that
 * checks the comma-separated pattern, can test it, and saves it directly. The activity finishes on
 * any dialog button, on back, and whenever it is paused.
 */
package com.caltelix.msg.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.dialog.AlertDialog;

public class VibrateFreqDialog extends BaseLangActivity {
	/**
	 * mFreqList and mListArray are read as index-aligned: mFreqList[i] is the stored value for the
	 * label mListArray[i].
	 */
	private String[] mFreqList;
	private Context mContext;
	private LayoutInflater mInflater;
	private CustomFreqListAdapter mAdapter;
	private String mOldSelected, mCurrentFreq;
	private String[] mListArray;

	/**
	 * Preference key taken from the intent extra in onCreate; every save in this class writes
	 * under it.
	 */
	private String mKey = "";
	/**
	 * Set when the stored value matches no preset, so the custom editor opens with that stored
	 * pattern.
	 */
	private boolean mIsCustomFreq = false;
	private String mOldFreq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = VibrateFreqDialog.this;
		// The key is read before the preference lookup below, because that lookup uses it.
		mKey = getIntent().getStringExtra("com.caltelix.msg.vibrate.mode");
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mFreqList = mContext.getResources().getStringArray(
				R.array.prefValues_vibrate_freq);
		mListArray = getResources().getStringArray(
				R.array.prefEntries_vibrate_freq);
		mOldFreq = PreferenceHelper.getDefPref(mContext).getString(mKey, "");
		mOldSelected = getOldSelectedItem(mOldFreq);
		showDialog(3);

		// Only the item click listener uses this inflater, and it runs after onCreate returns, so
		// assigning it after showDialog works.
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Resources getResources() {
		// Strings and arrays are read through LanguageManager's resources, so labels follow the
		// app's chosen language.
		return LanguageManager.getLangResources();
	}

	private String getOldSelectedItem(String freq) {
		// Maps a stored value to its label. For example, a value equal to mFreqList[2] gives
		// mListArray[2], an empty value gives the first label, and a value that matches no preset
		// gives the custom label.
		if (!TextUtils.isEmpty(freq)) {
			for (int i = 0; i < mFreqList.length; i++) {
				if (freq.equals(mFreqList[i])) {
					return mListArray[i];
				}
			}
			// a stored value matching no preset is a custom pattern
			mIsCustomFreq = true;
			return mListArray[4];
		}
		return mListArray[0];

	}

	public static void launchActivity(Context oContext,String mode) {
		Intent intent = new Intent();
		intent.putExtra("com.caltelix.msg.vibrate.mode", mode);
		intent.setClass(oContext, VibrateFreqDialog.class);
		oContext.startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen ends it, so the dialog does not come back when the user returns.
		finish();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.pref_title_vibrate_freq);
			LayoutInflater inflater = LayoutInflater.from(this);
			View freqView = inflater.inflate(R.layout.vibrate_freq_dialog,
					null);
			builder.setView(freqView);
			ListView freqlist = (ListView) freqView.findViewById(R.id.listview);
			TextView topView = (TextView) freqView.findViewById(R.id.top_text);
			topView.setText(R.string.dlg_notice_vibrate_mode);
			mAdapter = new CustomFreqListAdapter(this, mListArray);
			freqlist.setAdapter(mAdapter);
			mAdapter.setSelectedItem(mOldSelected);
			freqlist.setOnItemClickListener(listener);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean ret = false;
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						finish();
						ret = true;
					}
					return ret;
				}
			});
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// mCurrentFreq is set only by tapping a preset row, so OK with no new
							// tap, or after using the custom entry, leaves the preference as it
							// was.
							if (mCurrentFreq != null) {
								PreferenceHelper.getDefPref(mContext).edit()
										.putString(mKey, mCurrentFreq).commit();
							}
							finish();
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog = builder.create();
			break;
		default:
			break;
		}

		return dialog;
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The radio mark moves at once, even before the choice is saved.
			mAdapter.setSelectedItem(mListArray[position]);
			mAdapter.notifyDataSetChanged();
			// the fifth entry lets the user enter a custom pattern
			if (position == 4) {
				final View view2 = mInflater.inflate(
						R.layout.vibrate_pattern_dialog, null);
				final EditText editText = (EditText) view2
						.findViewById(R.id.vibrate_edit_text);
				String tValue = mContext
						.getString(R.string.vibrate_freq_custom_value);
				// The editor shows the stored pattern if there is one, and otherwise a default
				// value from resources.
				if (mIsCustomFreq) {
					tValue = mOldFreq;
				}
				if (!"".equals(tValue)) {
					editText.setText(tValue);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						VibrateFreqDialog.this);
				builder.setTitle(R.string.pref_vibrate_custom_title);
				builder.setCancelable(true);
				builder.setView(view2);
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								MessageUtils.wantDialogDismiss(dialog, true);
								String freq = editText.getText().toString();
								finish();
								// A valid pattern is saved under mKey. An invalid one shows a
								// format toast and is not saved.
								if (checkVirbratFreqValid(freq, mContext)) {
									PreferenceHelper.getDefPref(mContext)
											.edit().putString(mKey, freq)
											.commit();
								} else {
									Toast.makeText(
											mContext,
											mContext.getString(R.string.toast_write_format),
											2000).show();
								}
							}
						});
				builder.setNeutralButton(R.string.custom_vibrate_test,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								MessageUtils.wantDialogDismiss(dialog, false);
								if (checkVirbratFreqValid(editText.getText()
										.toString(), mContext)) {
									// Passing 4 rather than 0 makes vibrate play the whole
									// pattern, not a single pulse.
									vibrate(editText.getText().toString(), 4);
								} else {
									Toast.makeText(
											mContext,
											mContext.getString(R.string.toast_write_format),
											2000).show();
								}
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								CommonLib.hideInputKeyBoard(editText);
								MessageUtils.wantDialogDismiss(dialog, true);
							}
						});
				builder.show();
			} else {
				// A preset is only pending here; the OK button of the main dialog writes it.
				mCurrentFreq = mFreqList[position];
				vibrate(mFreqList[position], position);
			}
		}
	};

	class CustomFreqListAdapter extends BaseAdapter {
		String[] mList;
		private LayoutInflater mInflater;
		private String mSelectedItem;

		public CustomFreqListAdapter(Context context, String[] list) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = list;
		}

		public void setSelectedItem(String item) {
			mSelectedItem = item;
		}

		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.custom_mange_list_item, null);

				holder = new ViewHolder();
				holder.subject = (TextView) convertView.findViewById(R.id.item);
				holder.button = (RadioButton) convertView
						.findViewById(R.id.button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.button
					.setChecked((mSelectedItem == null) ? false
							: mSelectedItem.equals(mList[position]));
			holder.subject.setText(mList[position]);
			return convertView;
		}

		class ViewHolder {
			TextView subject;
			RadioButton button;
		}
	}

	// a valid pattern is comma separated and holds only digits between commas
	private boolean checkVirbratFreqValid(String freq, Context context) {
		// Requires at least one comma, and every trimmed piece may hold only digits. For example,
		// "0, 200, 100" passes, while "500" and "0,a" fail; a piece that is empty after trimming
		// passes. A passing pattern is also recorded through
		// PreferenceHelper.setCustomVibrateFreq.
		if (TextUtils.isEmpty(freq)) {
			return false;
		}
		if (freq.indexOf(",") == -1) {
			return false;
		}
		String[] freqArray = freq.split(",");
		long[] pattern = new long[freqArray.length];
		for (int i = 0; i < pattern.length; i++) {
			int length = freqArray[i].trim().length();
			for (int j = 0; j < length; j++) {
				if (!Character.isDigit(freqArray[i].trim().charAt(j))) {
					return false;
				}
			}
		}
		PreferenceHelper.setCustomVibrateFreq(context, freq);
		return true;
	}

	private void vibrate(String freq, int pos) {
		String[] freqArray = freq.split(",");
		long[] pattern = new long[freqArray.length];
		// A piece that cannot be parsed is left at 0.
		for (int i = 0; i < pattern.length; i++) {
			try {
				pattern[i] = Long.valueOf(freqArray[i].trim());
			} catch (Exception e) {
			}
		}
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (pattern != null) {
			// Position 0 vibrates once for pattern[0] milliseconds. Other positions play the array
			// as alternating off and on times with -1 for no repeat, so "0,200,100,200" buzzes 200
			// ms, pauses 100 ms and buzzes 200 ms.
			if (pos == 0) {
				vibrator.vibrate(pattern[0]);
			} else {
				vibrator.vibrate(pattern, -1);
			}
		}
	}
}
