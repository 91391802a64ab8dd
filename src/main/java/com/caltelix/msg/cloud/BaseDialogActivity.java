/*
 * Gives subclasses a window without a title and a spinner ProgressDialog that is prepared but not
 * shown. The dialog finishes the activity when it is cancelled or dismissed.
 */
package com.caltelix.msg.cloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.caltelix.msg.cloud.ui.BaseCloudActivity;

public class BaseDialogActivity extends BaseCloudActivity {
	ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BaseDialogActivity.this.finish();
			}
		});

		// Any dismissal finishes the activity, not only cancellation, so a subclass that hides the
		// dialog also ends the screen.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				BaseDialogActivity.this.finish();
			}
		});
	}
}
