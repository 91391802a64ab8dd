/*
 * Shows a single notice for an update, language, theme or download item, chosen by the MIME type
 * of the launching intent, with an action button and a cancel button that finishes. onCreate looks
 * up the views before bindView, because each bind method fills mTitle, mContent and mOkBtn; an
 * unknown type finishes at once. Release data comes from LocalStorage, while download items read
 * their title, body and target from the message row named by the message_id extra. onStart also
 * marks that message read after a short delay and clears the new-message notification.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.data.LanguageRelease;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.storage.LocalStorage;

public class MrBeanUpgradeMsgActivity extends Activity {
	/**
	 * onCreate overwrites this with the intent's type, which may be null. A null type matches no
	 * branch in bindView and leads to finish.
	 */
	private String mBeanType = "com.caltelix.msg.item/update";
	
	private TextView mTitle = null;
	private TextView mContent = null;
	private Button mOkBtn = null;
	private Button mCancleBtn = null;
	
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bean_upgrade_msg_activity);
		mBeanType = getIntent().getType();
		Log.d("MrBeanUpgradeMsgActivity", "onCreate(): BeanType = " + mBeanType);
		initView();
		bindView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The runnable is posted to the handler, which was created with the activity and so runs
		// it on the main thread after 500 ms. It runs on every start but acts only on an unread
		// message with a positive id.
		Runnable runMarkAsRead = new Runnable() {
			@Override
			public void run() {
				long mid = getIntent().getLongExtra("message_id", 0l);
				if(mid > 0) {
					Uri messageUri = ContentUris.withAppendedId(CaltelixMsg.CONTENT_URI, mid);
					if(MessageUtils.isMsgUnread(MrBeanUpgradeMsgActivity.this, messageUri)) {
						MessageUtils.markCaltelixMsgAsReaded(MrBeanUpgradeMsgActivity.this, messageUri);
						// The new-message notification is cleared once the message is marked read.
						MessagingNotification.cancelNotification(MrBeanUpgradeMsgActivity.this,
								MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID);
					}
				}
			}
		};
		mHandler.postDelayed(runMarkAsRead, 500l);
	}
	
	private void initView() {
		mTitle = (TextView) findViewById(R.id.subject);
		mContent = (TextView) findViewById(R.id.content);
		mOkBtn = (Button) findViewById(R.id.ok);
		mCancleBtn = (Button) findViewById(R.id.cancel);
		mCancleBtn.setText(R.string.cancel);
		mCancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void bindView() {
		// These are exact, case-sensitive matches, unlike the case-insensitive checks in the list
		// adapter.
		if("com.caltelix.msg.item/update".equals(mBeanType)) {
			bindUpgradeCaltelixReleaseView();
		} else if("com.caltelix.msg.item/lang".equals(mBeanType)) {
			bindUpgradeLanguageReleaseView();
		} else if("com.caltelix.msg.item/theme".equals(mBeanType)) {
			bindUpgradeThemeReleaseView();
		} else if("com.caltelix.msg.item/download".equals(mBeanType)) {
			bindDownloadReleaseView();
		}
		else {
			finish();
		}
	}
	
	private void bindDownloadReleaseView() {
		long msgId = getIntent().getLongExtra("message_id", 0);
		// If the row is missing or the cursor is empty, the method returns early, leaving the
		// title, body and OK button unset.
		Cursor cursor = SqliteWrapper.query(getApplicationContext(), CaltelixMsg.CONTENT_URI, null, "_id = " + msgId, null, null) ;
		String title = null, body = null, url = null, packageName = null;
		if (cursor == null) {
			return;
		}
		try {
			if (!cursor.moveToFirst()) {
				return;
			}
			body = cursor.getString(cursor
					.getColumnIndex("text_body"));
			title = cursor.getString(cursor
					.getColumnIndex("title_text"));
			String urlStr = cursor.getString(cursor
					.getColumnIndex("download_url"));

			// Stored as "packageName;url"
			String[] list = urlStr.split(";");
			// Exactly two parts are needed. For example, pkg;url splits into the package pkg and
			// the url url, while a value with no separator or with extra separators gives empty
			// strings.
			if (list.length == 2) {
				packageName = list[0];
				url = list[1];
			} else {
				packageName = "";
				url = "";
			}
		} finally {
			cursor.close();
		}
		mTitle.setText(title);
		mContent.setText(body);
		mOkBtn.setText(R.string.download);
		final String downloadPackage = packageName;
		final String downloadUrl = url;
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageUtils.downloadCaltelixNewThing(MrBeanUpgradeMsgActivity.this,
						downloadPackage,
						null,
						downloadUrl);
			}
		});
	}
	
	private void bindUpgradeCaltelixReleaseView() {
		// The stored release's note becomes the body, and the button starts the download of that
		// same release object.
		final CaltelixRelease releaseInfo = LocalStorage.getInstance().getNewRelease();
		mTitle.setText(R.string.caltelix_release_upgrade);
		mContent.setText(releaseInfo.getReleaseNote());
		mOkBtn.setText(R.string.update);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageUtils.downloadCaltelixReleaseNewVersion(MrBeanUpgradeMsgActivity.this, releaseInfo);
			}
		});
	}
	private void bindUpgradeLanguageReleaseView() {
		final LanguageRelease langInfo = LocalStorage.getInstance().getNewLangRelease();
		mTitle.setText(R.string.language_pkg_upgrade);
		mContent.setText(langInfo.getReleaseNote());
		long buildId = CommonLib.getTargetBuildId(this, langInfo.getPackageName());
		// A positive build id from getTargetBuildId for the language package selects the Update
		// label. Zero or less selects Install.
		if(buildId > 0) {
			mOkBtn.setText(R.string.update);
		} else {
			mOkBtn.setText(R.string.install);
		}
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageUtils.downloadLanguageNewVersion(MrBeanUpgradeMsgActivity.this, langInfo);
			}
		});
	}
	
	private void bindUpgradeThemeReleaseView() {
		// Fills the view from the stored language release, using the same title, label choice and
		// download action as the language view.
		final LanguageRelease langInfo = LocalStorage.getInstance().getNewLangRelease();
		mTitle.setText(R.string.language_pkg_upgrade);
		mContent.setText(langInfo.getReleaseNote());
		long buildId = CommonLib.getTargetBuildId(this, langInfo.getPackageName());
		if(buildId > 0) {
			mOkBtn.setText(R.string.update);
		} else {
			mOkBtn.setText(R.string.install);
		}
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageUtils.downloadLanguageNewVersion(MrBeanUpgradeMsgActivity.this, langInfo);
			}
		});
	
	}
	 
	 
}
