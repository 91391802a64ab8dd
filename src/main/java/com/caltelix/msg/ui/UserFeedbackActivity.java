/*
 * Runs a feedback form where the user picks a preset message from one of three icon menus or types
 * their own text, then sends it with a reply address. The reply address is locked to the first
 * Google account on the device while the checkbox is ticked, and is editable when it is not.
 * Whether the text counts as changed is found by comparing the box with the last preset loaded
 * (mOrigFeedbackContent). That one check enables the send button, asks before a new preset
 * overwrites the text, and asks before leaving. On sending, the feedback is saved, an upload is
 * started and the screen closes.
 */
package com.caltelix.msg.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.widget.QuickAction;
import com.caltelix.msg.widget.QuickActionItem;

/**
 * message User feedback page<br>
 * 
 */
public class UserFeedbackActivity extends BaseThemeActivity {
	private TextView mtvFeedbackTypeTitle = null;
	private TextView mtvContentTitle = null;
	private TextView mtvEmailTitle = null;
	private EditText metContent = null;
	private EditText metEmailAddr = null;
	private CheckBox mcbGoogleAccount = null;
	private LinearLayout mllButtonPanel = null;
	private Button mbtFeedback = null;
	private Button mbtCancel = null;
	private ImageView mivCategory1 = null;
	private ImageView mivCategory2 = null;
	private ImageView mivCategory3 = null;

	/**
	 * Rebuilt on each icon tap and kept here so that a chosen menu item can dismiss the popup that
	 * showed it.
	 */
	private QuickAction mQuickAction = null;

	private String mGoogleAccountName = null; // defalut google account
	/**
	 * Starts as "" in initView, so before any preset is chosen, any non-empty text counts as
	 * changed.
	 */
	private String mOrigFeedbackContent = null; // original feedback content of
												// feedback, compare with
												// changed feedback content to
												// decide if save feedback
												// content or not
	private int mCategory = 0;
	/**
	 * mCategory and mType hold the preset waiting for the overwrite dialog, whose yes button reads
	 * them later.
	 */
	private int mType = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_feedback_activity);
		setTitle(R.string.feedback);

		// initView must run first, because initFeedbackContent writes into the content box and
		// reads mOrigFeedbackContent.
		initView();

		initFeedbackContent();
	}

	private void initView() {
		mtvFeedbackTypeTitle = (TextView) findViewById(R.id.feedback_type);
		mtvContentTitle = (TextView) findViewById(R.id.content_title);
		mtvEmailTitle = (TextView) findViewById(R.id.email_title);
		metContent = (EditText) findViewById(R.id.content);
		metEmailAddr = (EditText) findViewById(R.id.email);
		mcbGoogleAccount = (CheckBox) findViewById(R.id.cb_use_google_account);
		mbtFeedback = (Button) findViewById(R.id.feedback);
		mbtCancel = (Button) findViewById(R.id.cancel);
		mllButtonPanel = (LinearLayout) findViewById(R.id.feedback_button_panel);

		mivCategory1 = (ImageView) findViewById(R.id.feedback_category_1);
		mivCategory2 = (ImageView) findViewById(R.id.feedback_category_2);
		mivCategory3 = (ImageView) findViewById(R.id.feedback_category_3);

		// apply theme
		ThemeManager.applyItemFromText(mtvFeedbackTypeTitle);
		ThemeManager.applyItemFromText(mtvContentTitle);
		ThemeManager.applyItemFromText(mtvEmailTitle);
		ThemeManager.applyItemFromText(mcbGoogleAccount);
		ThemeManager.applyBottomPanel(mllButtonPanel);
		ThemeManager.applyButton(mbtFeedback);
		ThemeManager.applyButton(mbtCancel);

		// obstain defalut google account
		mGoogleAccountName = getDefaultAccountName();
		if (TextUtils.isEmpty(mGoogleAccountName)) {
			// was not bound to any account.the view is invisible
			mcbGoogleAccount.setVisibility(View.INVISIBLE);
		} else {
			// bind with account.the view is visible and checked
			mcbGoogleAccount.setVisibility(View.VISIBLE);
			mcbGoogleAccount.setChecked(true);
			// setChecked runs before the change listener is attached, so the email field is locked
			// here directly instead of through the listener.
			setCheckBoxUseGoogleAccountChecked(true);
		}

		// The send button starts disabled and is switched only by the text watcher below.
		mbtFeedback.setEnabled(false);

		// set the google account checkbox listener
		mcbGoogleAccount
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setCheckBoxUseGoogleAccountChecked(isChecked);
					}
				});

		// set content edittext input text changed listener
		metContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// setText from setFeedbackContent also lands here; text equal to the loaded preset
				// is not changed, so loading a preset leaves sending disabled until the user edits
				// it.
				if (!TextUtils.isEmpty(s.toString())
						&& isFeedbackContentChanged()) {
					mbtFeedback.setEnabled(true);
				} else {
					mbtFeedback.setEnabled(false);
				}
			}
		});

		// set button listener
		mbtFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonFeedbackClick();
			}
		});

		mbtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onQuit();
			}
		});

		// set category listener
		mivCategory1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each icon passes its own view as the popup anchor, plus its category number 1 to
				// 3 for the menu items.
				onImageButtonCategoryClick(mivCategory1, 1);
			}
		});
		mivCategory2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageButtonCategoryClick(mivCategory2, 2);
			}
		});
		mivCategory3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageButtonCategoryClick(mivCategory3, 3);
			}
		});

		// The empty baseline is set last, after the listeners, and is replaced whenever
		// setFeedbackContent loads a preset.
		mOrigFeedbackContent = "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key consumes it, so the default back handling does not close
		// the screen without the onQuit check.
		boolean ret = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onQuit();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	private void onQuit() {
		// Only edited, non-empty text asks for confirmation (dialog 2); otherwise the screen
		// closes at once.
		if (isFeedbackContentChanged()) {
			// quit confirmation dialog
			showDialog(2);
		} else {
			finish();
		}
	}

	/**
	 * Initialize the feedback content from the feedback type passed in the
	 * intent
	 */
	private void initFeedbackContent() {
		// With no extra or an unknown value, type stays 0 and no preset is loaded. An extra of 1
		// loads category 3 item 1, and 2 loads category 1 item 1.
		int type = 0;

		if (getIntent().hasExtra("feedback_type")) {
			type = getIntent().getIntExtra("feedback_type", 0);
		}

		switch (type) {
		case 1:
			changeFeedbackContent(3, 1);
			break;
		case 2:
			changeFeedbackContent(1, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * set google account check box are checked
	 * 
	 * @param on
	 *            check box is checked or not: true ,checked; false , cancel
	 */
	private void setCheckBoxUseGoogleAccountChecked(boolean on) {
		// Ticked: the field shows the account name and cannot be focused or edited. Unticked: it
		// is cleared and editable again, so a typed address is lost if the box is ticked.
		if (on) {
			metEmailAddr.setFocusable(false);
			metEmailAddr.setFocusableInTouchMode(false);
			metEmailAddr.setText(mGoogleAccountName);
			metEmailAddr.setEnabled(false);
		} else {
			metEmailAddr.setFocusable(true);
			metEmailAddr.setFocusableInTouchMode(true);
			metEmailAddr.setText("");
			metEmailAddr.setEnabled(true);
		}
	}

	// the click event of the ImageButton of feedback content
	private void onImageButtonCategoryClick(View view, int category) {
		QuickActionItem actionItem = null;
		int[] location = new int[2];
		view.getLocationInWindow(location);

		// Category 1 gets four menu items and categories 2 and 3 get three each; an unknown
		// category shows an empty popup.
		mQuickAction = new QuickAction(view);

		switch (category) {
		case 1:
			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_1_1, category, 1);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_1_2, category, 2);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_1_3, category, 3);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_1_4, category, 4);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			break;
		case 2:
			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_2_1, category, 1);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_2_2, category, 2);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_2_3, category, 3);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			break;
		case 3:
			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_3_1, category, 1);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_3_2, category, 2);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			actionItem = makeQuickActionItem(
					R.drawable.feedback_emotion_3_3, category, 3);
			if (actionItem != null) {
				mQuickAction.addActionItem(actionItem);
			}

			break;
		default:
			// exception
			break;
		}

		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}

	private QuickActionItem makeQuickActionItem(int resId, final int category,
			final int type) {
		QuickActionItem item = new QuickActionItem();
		item.setIcon(getResources().getDrawable(resId));
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click goes through changeFeedbackContent, so edited text is protected by the
				// overwrite dialog before the popup closes.
				changeFeedbackContent(category, type);
				if (mQuickAction != null) {
					mQuickAction.dismiss();
				}
			}
		});

		return item;
	}

	/**
	 * feedback button click event <br>
	 * 1. Save user feedback information.<br>
	 * 2. Upload the user feedback information to the cloud.<br>
	 */
	private void onButtonFeedbackClick() {
		// Both values are read as shown; the content is non-empty here because the button is only
		// enabled for non-empty text.
		String strFeedbackContent = metContent.getText().toString();
		String strEmailAddr = metEmailAddr.getText().toString();

		// save user feedback
		MessageUtils.saveUserFeedback(this, strFeedbackContent, strEmailAddr);

		// upload feedback to the cloud
		MessageUtils.caltelixCloudUploadFeedBack(this);

		finish();
	}

	private String getDefaultAccountName() {
		// Returns "" when there is no Google account or when the lookup throws, which hides the
		// checkbox in initView. When there are several accounts, the first one returned is used.
		String defGoogleAccountName = "";

		try {
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager
					.getAccountsByType("com.google");
			if (accounts.length > 0) {
				Log.v("UserFeedbackActivity", "-- got default google account name : "
						+ accounts[0].name);
				defGoogleAccountName = accounts[0].name;
			} else {
				defGoogleAccountName = "";
			}
		} catch (Exception e) {
		}

		return defGoogleAccountName;
	}

	/**
	 * change the feedback content
	 * 
	 * @param category
	 *            feedback category
	 * @param type
	 *            feedback type
	 */
	private void changeFeedbackContent(int category, int type) {
		// The choice is stored before the check because dialog 1 is created once and reused by
		// showDialog, so its listener must read current fields rather than captured arguments.
		mCategory = category;
		mType = type;

		if (isFeedbackContentChanged()) {
			// overwrite content confirmation dialog
			showDialog(1);
		} else {
			setFeedbackContent(category, type);
		}
	}

	/**
	 * set feedback Content
	 * 
	 * @param category
	 *            feedback category
	 * @param type
	 *            feedback type
	 */
	private void setFeedbackContent(int category, int type) {
		// according to the feedback category and type to get the feedback
		// content
		switch (category) {
		// An unknown category or type leaves mOrigFeedbackContent as it was, and the box is reset
		// to that older text.
		case 1:
			switch (type) {
			case 1:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_1_1);
				break;
			case 2:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_1_2);
				break;
			case 3:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_1_3);
				break;
			case 4:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_1_4);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (type) {
			case 1:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_2_1);
				break;
			case 2:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_2_2);
				break;
			case 3:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_2_3);
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (type) {
			case 1:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_3_1);
				break;
			case 2:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_3_2);
				break;
			case 3:
				mOrigFeedbackContent = getString(R.string.feedback_emotion_3_3);
				break;
			default:
				break;
			}
			break;
		default:
			// exception
			break;
		}

		metContent.setText(mOrigFeedbackContent);
		// Puts the cursor after the loaded text so typing continues at the end.
		metContent.setSelection(metContent.length());
	}

	/**
	 * Whether the Feedback content is changed
	 * 
	 * @return true , changed or false , no change or empty feedback content
	 */
	private boolean isFeedbackContentChanged() {
		boolean changed = false;
		// All three conditions must hold. For example, a loaded preset left as it is gives false,
		// the same preset plus one typed letter gives true, and an empty box always gives false.
		if ((mOrigFeedbackContent != null)
				&& (!TextUtils.isEmpty(metContent.getText().toString()))
				&& (!mOrigFeedbackContent.equals(metContent.getText()
						.toString()))) {
			changed = true;
		}

		return changed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Id 1 comes from changeFeedbackContent: yes loads the pending preset over the edited
		// text, no keeps the text.
		case 1:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.feedback_dlg_title_change_content)
					.setMessage(R.string.feedback_dlg_change_content_notice)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									setFeedbackContent(mCategory, mType);
								}
							}).create();
			break;
		// Id 2 comes from onQuit: yes closes the screen and drops the edited text.
		case 2:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.feedback_dlg_title_quit)
					.setMessage(R.string.feedback_dlg_quit_notice)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
}
