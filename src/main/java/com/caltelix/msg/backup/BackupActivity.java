/*
 * Lists SMS backup packages on external storage and lets the user create a new backup, restore
 * one, or delete one. onResume calls loadList, which reads the backup list on a background task
 * and hands it to BackupAdapter. Backup, restore and delete each run on an AsyncTask behind a
 * progress dialog, and the list is reloaded when backup or delete finishes. The confirmation
 * dialogs write into mCheckedInfo or mRestoreInfo before starting doBackup or doRestore, and those
 * tasks read the maps to decide what to process. While restoring, the static sIsRecovering flag is
 * set; afterwards any messages held in sCacheMsgs are written to the inbox.
 */
package com.caltelix.msg.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.ProviderService;
import com.caltelix.msg.transaction.SmsAppWidgetService;
import com.caltelix.msg.ui.BaseLangListActivity;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.PreferenceBackupSetting;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BackupActivity extends BaseLangListActivity {

    /**
     * Map keys for mCheckedInfo and mRestoreInfo; the dialogs in this class put ITEM_SMS, and the
     * ITEM_MMS branches in doBackup and doRestore run only when that key is present.
     */
    static public int ITEM_SMS = 0; 
    static public int ITEM_MMS = 1;

    /**
     * Shared static list that the restore task drains into the SMS inbox once restoring ends, then
     * clears.
     */
    static public ArrayList<SmsMessage> sCacheMsgs = new ArrayList<SmsMessage>();
    /**
     * Set to true for the duration of the restore work in doRestore and reset on both the success
     * and the exception path.
     */
    static public boolean sIsRecovering = false;
    
    /**
     * The presence of a key, not its Boolean value, selects what doBackup saves; no code here
     * removes entries, so a key stays selected for the activity's lifetime.
     */
    private HashMap<Integer, Boolean> mCheckedInfo = new HashMap<Integer, Boolean>();  // backup
    /**
     * Maps an item kind to the backup directory path to restore from; a new put for the same key
     * overwrites the earlier path.
     */
    private HashMap<Integer, String> mRestoreInfo = new HashMap<Integer, String>();

    private BackupAdapter mListAdapter;
    private ImageView mImageSetting;
    
    private LinearLayout mBackupAdLayout;

    /**
     * If external storage is missing, a toast is shown and the activity finishes without a layout,
     * adapter or listeners. Otherwise the adapter starts with null data, so the list is empty
     * until loadList delivers data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be requested before setContentView, or the window feature call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
        if(!isSdcardAvalible()) {
            finish();
        } else {
            setContentView(R.layout.backup_list);
            // initRes uses findViewById, so it must follow setContentView.
            initRes();

            mListAdapter = new BackupAdapter(this, null);
            setListAdapter(mListAdapter);
            
            mImageSetting.setOnClickListener(mSettingListener);
            
            registerForContextMenu(getListView());
        
            // The flag is cleared right after the dialog is shown, so the intro dialog appears
            // only on the first visit.
            if(true == PreferenceHelper.getIsFirstIntoBackup(this)){
                MessageUtils.showFirstIntoBackupDialog(this);
            	
            	PreferenceHelper.setIsFirstIntoBackup(this, false);
            }
        }
    }

    /**
     * Tapping a row asks for restore confirmation, and if the row root is a RelativeLayout its
     * restore icon is spun as feedback.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SummaryDesc summaryDesc = (SummaryDesc)mListAdapter.getItem(position);
        showSmsRestoreDialog(summaryDesc);
         if (v instanceof RelativeLayout) {
             ImageView roater = (ImageView)((RelativeLayout)v).findViewById(R.id.restore_button);
             Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
             roater.startAnimation(rotate);
         }
    }
    
    /**
     * Entry point for BackupAdapter's per-row restore button; it opens the same confirmation as a
     * row tap.
     */
    public void setRestore(int position) {
        SummaryDesc summaryDesc = (SummaryDesc)mListAdapter.getItem(position);
        showSmsRestoreDialog(summaryDesc);
    }  
    
    /**
     * Adds a single Delete entry with item id 0, which onContextItemSelected matches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.menu_options);
        menu.add(0, 0, 0, R.string.delete);
    }

    /**
     * The context menu info gives the adapter position of the long-pressed row. Deletion runs only
     * from the Runnable that CommonLib's confirm dialog invokes. Returns true for every item, so
     * the event is always consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case 0:
            final SummaryDesc summaryDesc = (SummaryDesc) mListAdapter.getItem(info.position);
            CommonLib.showDeleteDialog(this, new Runnable(){
                @Override
                public void run() {
                    deleteBackup(summaryDesc);
                }
            },null,null);
            break;
        default:
            break;
        }
        return true;
    }
    
    /**
     * Deletes the package directory off the UI thread, then dismisses the deleting dialog and
     * reloads the list so the removed entry disappears.
     */
    private void deleteBackup(final SummaryDesc summaryDesc) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog mProgressDialog;            
            @Override
            protected void onPreExecute() {
                mProgressDialog = CommonLib.createDeletingDialog(BackupActivity.this); 
            }            
            @Override
            protected Void doInBackground(Void... params) {
                BackupRestoreUtils.deleteBackupPkg(BackupActivity.this, summaryDesc.getBackupDir());
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
                loadList();
            }        
        }.execute();
    }
    
    /**
     * On Yes, records this backup's directory under ITEM_SMS and starts doRestore; the size check
     * is always true right after the put. Cancel only closes the dialog.
     */
    private void showSmsRestoreDialog(final SummaryDesc summaryDesc) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dg_title_warn)
                .setMessage(getString(R.string.restore_tip))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                mRestoreInfo.put(ITEM_SMS, summaryDesc.getBackupDir());
                                if (mRestoreInfo.size() > 0) {
                                    doRestore();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }

    /**
     * Binds the title, the backup button and the settings icon; mBackupAdLayout is looked up here
     * so that onStart can toggle it.
     */
    private void initRes() {
        TextView tvTitle = (TextView) findViewById(R.id.left_tv);
        tvTitle.setText(R.string.sms_backup);

        Button btnBackup = (Button) findViewById(R.id.btn_backup);
        mImageSetting = (ImageView) findViewById(R.id.setting);

        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSmsBackupDialog();
            }
        });
        //backup page ad layout
        mBackupAdLayout = (LinearLayout) findViewById(R.id.backup_list_ad_layout);
    }
    
    /**
     * Visibility of the ad area is decided on each start from MmsApp.IS_PRO_KEY_INSTALLED: hidden
     * when true, shown otherwise.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	//if pro key is installed ,not show the ad .
        if(MmsApp.IS_PRO_KEY_INSTALLED) {
            mBackupAdLayout.setVisibility(View.GONE);
            Log.d("BackupActivity", "=======backup  gone=======");
        } else {
            mBackupAdLayout.setVisibility(View.VISIBLE);
            Log.d("BackupActivity", "=======backup  view=======");
        }
    }

    /**
     * Opens the backup settings screen from the settings icon.
     */
    View.OnClickListener mSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferenceBackupSetting.launchActivity(BackupActivity.this);
        }
    };

    /**
     * The message names the target directory BackupRestoreUtils.CALTELIX_BACKUP_DIR_NEW;
     * confirming marks SMS for backup and starts doBackup.
     */
    private void showSmsBackupDialog() {
        new AlertDialog.Builder(BackupActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.sms_backup)
                .setMessage(getString(R.string.backup_tip, BackupRestoreUtils.CALTELIX_BACKUP_DIR_NEW))
                .setPositiveButton(R.string.backup,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCheckedInfo.put(ITEM_SMS, true);
                                if (mCheckedInfo.size() > 0) {
                                    doBackup();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }

    /**
     * Storage is checked again because it may have been removed since onCreate. The progress
     * dialog and the ProgressHandlerObserver are created as field initializers when the task is
     * built on the UI thread. The receiver is registered in onPreExecute and unregistered in
     * onPostExecute, so it listens only while the backup runs.
     */
    private void doBackup() {
        if (!isSdcardAvalible()) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog mProgressDialog = CommonLib.createProgressDialog(BackupActivity.this, R.string.backing_up);
            ProgressHandlerObserver handlerObserver = new ProgressHandlerObserver(
                    mProgressDialog);

            @Override
            protected void onPreExecute() {
                BackupActivity.this.registerReceiver(handlerObserver,
                        ProgressHandlerObserver.getIntentFilter());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // An empty number format hides the "n/max" text under the bar.
                mProgressDialog.setProgressNumberFormat("");
                mProgressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // One timestamp both names the backup directory and becomes the summary date, so
                // the two always agree.
                long date = System.currentTimeMillis();
                String backupDir = BackupRestoreUtils.getBackupDir(date);
                File dir = new File(backupDir);
                SummaryDesc summaryDesc = new SummaryDesc();
                summaryDesc.setSysVersion(String.valueOf(CommonLib
                        .getBuildId(BackupActivity.this)));
                summaryDesc.setDate(date);
                // SMS is written first and counted afterwards; if the count is 0 the task returns
                // before writeSummary, so that directory gets no summary.
                if (mCheckedInfo.containsKey(ITEM_SMS)) {
                    BackupRestoreUtils.backupSms(BackupActivity.this, dir, false);
                    int count = MessageUtils.getMessageSummaryCountBesidesCaltelixAssistant(BackupActivity.this);
                    if(count == 0) {
                        return null;
                    }
                    summaryDesc.setSmsCount(count);
                }
                if (mCheckedInfo.containsKey(ITEM_MMS)) {
                    BackupRestoreUtils.backupMms(BackupActivity.this, dir);
                    summaryDesc.setMmsCount(MessageUtils
                            .getMmsCount(BackupActivity.this));
                }
                // The summary is written last, after all selected kinds have been backed up.
                BackupRestoreUtils.writeSummary(BackupActivity.this, backupDir,
                        summaryDesc);
                return null;
            }

            // Reloads the list before dismissing the dialog so the new backup shows up;
            // unregistering here pairs with the registration in onPreExecute.
            @Override
            protected void onPostExecute(Void result) {
                loadList();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                BackupActivity.this.unregisterReceiver(handlerObserver);
            }
        }.execute();

    }

    /**
     * Restores the directories recorded in mRestoreInfo. The Handler is created as a field
     * initializer while the task is constructed on the UI thread, so it binds to the main looper,
     * and BackupRestoreUtils can post progress from the background thread to it safely.
     */
    @SuppressWarnings("static-access")
    protected void doRestore() {
        if (!isSdcardAvalible()) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog mProgressDialog;
            
            private Handler mProgressHandler = new Handler() {
                
                @Override
                public void handleMessage(Message msg) {
                    // what 0 advances the bar by 1 and what 2 advances it by 2. what 1 starts a
                    // new phase: msg.obj becomes the text, arg1 the maximum, and progress resets
                    // to 0. For example, arg1 = 50 gives a 0/50 bar that fifty what-0 messages
                    // fill.
                    switch (msg.what) {
                    case 0:
                        mProgressDialog.incrementProgressBy(1);
                        break;
                    case 1:
                        mProgressDialog.setMessage(msg.obj.toString());
                        mProgressDialog.setMax(msg.arg1);
                        mProgressDialog.setProgress(0);
                        break;
                    case 2:
                        mProgressDialog.incrementProgressBy(2);
                        break;
                    default:
                        break;
                    }
                }
            };
            
            @Override
            protected void onPreExecute() {
                mProgressDialog = CommonLib.createProgressDialog(BackupActivity.this, R.string.restoring);
                mProgressDialog.setTitle(R.string.restoring);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.show();
                // An empty number format hides the "n/max" count text.
                mProgressDialog.setProgressNumberFormat("");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The provider and widget services are stopped before writing to the message store
                // and restarted after both the success and failure paths.
                ProviderService.stopProviderService(BackupActivity.this);
                SmsAppWidgetService.stopWidgetService(BackupActivity.this);
                sIsRecovering = true;
                try{
                    if (mRestoreInfo.containsKey(ITEM_SMS)) {
                        File backupDir = new File(mRestoreInfo.get(ITEM_SMS));
                        BackupRestoreUtils.restoreSms(BackupActivity.this, backupDir,
                                mProgressHandler);
                    }
                    if (mRestoreInfo.containsKey(ITEM_MMS)) {
                        File backupDir = new File(mRestoreInfo.get(ITEM_MMS));
                        BackupRestoreUtils.restoreMms(BackupActivity.this, backupDir,
                                mProgressHandler);
                    }
                    // The flag is cleared before flushing cached messages, and the same two steps
                    // are repeated in the catch block so they also run when a restore step throws.
                    sIsRecovering = false;
                    insertSmsComingWhenRestoring();
                }catch (Exception e) {
                    Log.e("BackupActivity", "restore failed", e);
                    mRestoreError = e;
                    sIsRecovering = false;
                    insertSmsComingWhenRestoring();
                }
                ProviderService.startProviderService(BackupActivity.this);
                SmsAppWidgetService.startWidgetService(BackupActivity.this);
                return null;
            }
            
            private Exception mRestoreError;

            // Inserts each cached SmsMessage into the inbox in list order, then clears the shared
            // list; when the list is empty, nothing is inserted.
            private void insertSmsComingWhenRestoring(){
                if(!sCacheMsgs.isEmpty()){
                    for(SmsMessage msg : sCacheMsgs){
                        ContentValues value = extractContentValues(msg);
                        SqliteWrapper.insert(BackupActivity.this, Telephony.Sms.Inbox.CONTENT_URI, value);
                    }
                    sCacheMsgs.clear();                    
                }
            }
            
            private ContentValues extractContentValues(SmsMessage sms) {
                // Build the values for storing the message in the content provider.
                ContentValues values = new ContentValues();

                values.put(Telephony.Sms.Inbox.ADDRESS, sms.getDisplayOriginatingAddress());
                // The stored date is the insertion time, not the time carried in the message.
                values.put(Telephony.Sms.Inbox.DATE, Long.valueOf(System.currentTimeMillis()));
                values.put(Telephony.Sms.Inbox.BODY, sms.getMessageBody());
                values.put(Telephony.Sms.Inbox.PROTOCOL, sms.getProtocolIdentifier());
                // READ (and SEEN where supported) are 0 so the inserted messages appear as unread.
                values.put(Telephony.Sms.Inbox.READ, Integer.valueOf(0));
                // SEEN is written only when CommonLib.hasSeenField reports that the column exists.
                if (CommonLib.hasSeenField()) {
                    values.put(Telephony.Sms.Inbox.SEEN, Integer.valueOf(0));
                }
                // SUBJECT is written only when the pseudo subject is non-empty.
                if (sms.getPseudoSubject().length() > 0) {
                    values.put(Telephony.Sms.Inbox.SUBJECT, sms.getPseudoSubject());
                }
                values.put(Telephony.Sms.Inbox.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1 : 0);
                values.put(Telephony.Sms.Inbox.SERVICE_CENTER, sms.getServiceCenterAddress());
                return values;
            }

            // Dismisses the progress dialog, then shows a warning title with the exception text on
            // failure, or the restore title with the finish message on success.
            @Override
            protected void onPostExecute(Void result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                new AlertDialog.Builder(BackupActivity.this)
                .setTitle(mRestoreError != null ? R.string.dg_title_warn : R.string.restore).setCancelable(true)
                .setPositiveButton(android.R.string.yes, null).setMessage(mRestoreError != null
                        ? mRestoreError.toString() : getString(R.string.restore_finish)).show();
            }
        }.execute();
    }

    /**
     * Reloads on every return to the foreground, for example after leaving the settings screen, so
     * the list reflects the files on disk.
     */
    @Override
    protected void onResume() {
        super.onResume();        
        loadList();
    }

    /**
     * getBackupList runs off the UI thread, and the result is handed to the adapter on the UI
     * thread. If it returns null, the adapter shows zero rows.
     */
    private void loadList() {
        new AsyncTask<Void, Void, Void>() {
            private BackupAdapter.Data mData = new BackupAdapter.Data();

            @Override
            protected Void doInBackground(Void... params) {
                mData = BackupRestoreUtils.getBackupList();
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                mListAdapter.changeData(mData);
            }
        }.execute();
        
        // The return value of this call is not used.
        CommonLib.isSDCardAppAvalible();
    }


    /**
     * Shows a short toast and returns false when CommonLib.isExternalStorageAvalible is false;
     * callers then abort.
     */
    private boolean isSdcardAvalible() {
        if (!CommonLib.isExternalStorageAvalible()) {
            Toast.makeText(getApplicationContext(),
                    R.string.sdcard_not_avalible, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }
}
