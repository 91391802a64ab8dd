/*
 * Shows one stored message, either an sms from the system provider or an item from the app's own
 * message provider, and lets the user page to the neighbouring message of the same label with a
 * sideways fling. onCreate resolves the message uri and label, setupView binds the views, and
 * populateFields reads the row into shared fields such as mAddress, mDate, mBody and mType, which
 * the buttons, menu and title bar then use. getMessageUri finds a neighbour by date in the message
 * summary table and moves mMessageUri to it, so paging calls it before populateFields. The text
 * size can be changed by pinch or by the zoom buttons, and Back can save it into the custom UI
 * config.
 */
package com.caltelix.msg.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.anim.SwitchAnimation;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomConfig;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.CaltelixContact;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.util.CloudUtils;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.ResizeFrameLayout;
import com.caltelix.msg.widget.TabMenu;
import com.caltelix.storage.LocalStorage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Displays a single sms or chat message and lets the user switch to the
 * neighbouring messages of the same label with a horizontal fling.
 */
public class ViewSmsActivity extends BaseTitleActivity {
	
	private static final String TAG = "ViewSmsActivity";
	
    /**
     * Columns read from the system sms provider. populateFields reads several of them by name with
     * getColumnIndexOrThrow, so dropping one of those makes that lookup throw.
     */
    private static final String[] SMS_PROJECTION = new String[] { 
    	Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.READ, Sms.REPLY_PATH_PRESENT, Sms.SERVICE_CENTER,
    	Sms.STATUS, Sms.SUBJECT, Sms.THREAD_ID, Sms.TYPE, Sms.LOCKED
    };
    
    /**
     * Columns taken from the message summary table when looking for a neighbour. getMessageUri
     * reads mid and type to build the next uri.
     */
    private static final String[] CALTELIX_SMS_PROJECTION = new String[] {
    	"label_id", "mid", "type"
    };

    private Button mReplyButton;
    private Button mDeleteButton;
    private Button mForwardButton;
    private Button mResendButton;
    private TextView mMessageView;
    private TextView mStatusView;
    /**
     * Uri of the message on screen. getMessageUri overwrites it when it finds a neighbour, and the
     * delete, resend, move and mark-read actions all act on it.
     */
    private Uri mMessageUri;
    private String mBody;
    /**
     * Cursor of the shown message, kept after populateFields so onKeyDown can requery it for the
     * address. It is replaced and closed only after a newer query returns a row, and it is closed
     * in onDestroy.
     */
    private Cursor mCursor;
    private int mStatus;
    private int mType;
    private boolean mLocked = false;

    // Flag of read or unread
    private int mReaded = 1;

    // Address of the message
    private String mAddress = null;
    /**
     * Message time after MessageUtils.getOffsetedDateTime. Neighbour lookups compare the summary
     * table's date column against this value.
     */
    private long mDate;
    /**
     * Thread id used by the open-thread actions. For sms it comes from
     * ThreadSummary.getOrCreateThreadId; for other messages it is read straight from thread_id.
     */
    private long mThreadSummaryId;
    /**
     * Item MIME type. Sms rows get the fixed sms type, and the reply button uses it to choose
     * between replying by address and opening the thread.
     */
    private String mMimeType;

    private TabMenu mTabMenu;
    private GestureDetector mGestureDetector;
    /**
     * Label whose messages the fling pages through. It comes from the LABEL_ID extra, or else is
     * looked up from the uri.
     */
    private long mLabelId;
    
    private ScrollView mScrollView;
    /**
     * Set by the zoom buttons. On Back it triggers saving the text sizes.
     */
    private boolean mIsZoomChanged;
    private GestureDetector mScrollViewGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private Handler mHandler = new Handler();

    /**
     * Records which of two frame fields holds the current content. The flag flips on each animated
     * switch, so the outgoing and incoming layouts are kept in separate fields.
     */
    private boolean mIsDefaultLayout = true;
    private ResizeFrameLayout mDefaultFrameLayout = null;
    private ResizeFrameLayout mAnotherFrameLayout = null;
    private ZoomControls mZoomControls;
    /**
     * Text sizes in pixels, read from the freshly set up views. scaleView changes only the current
     * pair, and each setupView resets both pairs to the sizes in the themed layout.
     */
    float mInitContentTextSize;
    float mInitStatusTextSize;
    float mCurrentContentTextSize;
    float mCurrentStatusTextSize;
    /**
     * Hides the zoom controls. It is posted 1500 ms after start, after each switch and after each
     * zoom tap.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mZoomControls.hide();
        }
    };
    /**
     * Custom UI selection saved at creation. onRestart compares against it and restarts the
     * activity when the selection has changed.
     */
    private String mOldCustom;

    /**
     * Turns pinch gestures into fixed text-size steps.
     */
    private class ScaleDetectorListener implements
            ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale callback moves both sizes by 2 px, whatever the size of the factor. A
            // factor of exactly 1.0 counts as shrinking. Example: three callbacks with factor 1.05
            // add 6 px.
            scaleView(detector.getScaleFactor() > 1.0f ? 2 : -2);
            return true;
        }
    }

    /**
     * Builds an intent that shows a message uri. Android requires FLAG_ACTIVITY_NEW_TASK when an
     * activity is started from a context that is not an activity.
     */
    public static Intent getReadMsgIntentForPopup(Context context, Uri uri){
    	Intent readMsgIntent = new Intent(context, ViewSmsActivity.class);
    	readMsgIntent.setData(uri);
       	readMsgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       	return readMsgIntent;
    }

    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.sms_view);
        mOldCustom = CustomUIManager.getCurrentCustom(3);
        // Pinch zoom is optional. When it is unsupported, mScaleDetector stays null and
        // dispatchTouchEvent skips it.
        if(CommonLib.isSupportScaleGesture(this)){
            mScaleDetector = new ScaleGestureDetector(this, new ScaleDetectorListener());
        }
        // A data uri takes precedence. Without one, the message is addressed by the message_id
        // extra together with the intent's MIME type.
        mMessageUri = getIntent().getData();
        if(mMessageUri == null){
        	long id = getIntent().getLongExtra("message_id", 0);
        	String type = getIntent().getType();
        	// A missing extra reads as 0, so id <= 0 means there is no message to show.
        	if(id <= 0){
        		finish();
        		return;
        	}
        	// Only the sms, chat and sdk item types map to a content uri. Any other type leaves
        	// mMessageUri null, and then there is nothing to show.
        	if("com.caltelix.msg.item/sms".equalsIgnoreCase(type)){
        		mMessageUri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
        	}else if("com.caltelix.msg.item/chat".equalsIgnoreCase(type)
        			|| "com.caltelix.msg.item/sdk".equalsIgnoreCase(type)){
        		mMessageUri = ContentUris.withAppendedId(CaltelixMsg.CONTENT_URI, id);
        	}
        	if(mMessageUri == null){
        		finish();
        		return;
        	}
        }
        
        // An explicit label from the caller takes precedence over looking it up from the uri.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.caltelix.msg.LABEL_ID")){
        	mLabelId = getIntent().getExtras().getLong("com.caltelix.msg.LABEL_ID");
        }else{
        	mLabelId = Label.getLabelId(this, mMessageUri);
        }
        Log.v(TAG, "onCreate()--> uri:" + mMessageUri);
        // setupView must run before populateFields, which writes into the bound text views and
        // buttons.
        setupView();

        // The startup lookup uses type 0, which returns mMessageUri unchanged, so a message that
        // could not be read ends the activity here.
        if (!populateFields(getMessageUri(mLabelId, 0))) {
            finish();
        }
        // Starts the timer that hides the zoom controls 1500 ms after the screen opens.
        mHandler.postDelayed(mHideRunnable, 1500);
        updateButtonStatus(3);
        // The pro build gets its own tab menu resource. In both cases item clicks go to
        // onOptionsItemSelected(int).
        if (MmsApp.IS_PRO_KEY_INSTALLED) {
            mTabMenu = new TabMenu(this, R.menu.tabmenu_one_msg_pro);
        }else{
            mTabMenu = new TabMenu(this, R.menu.tabmenu_one_msg);
        }
        mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener() {
            
            @Override
            public void onMenuItemClick(int itemId) {
                onOptionsItemSelected(itemId);
            }
        });
        // Horizontal flings page between messages. The finger must move more than 60 px in x, and
        // the x velocity must exceed the y velocity. Example: dx = 120, vx = 900, vy = 200 pages;
        // dx = 40 is ignored.
        mGestureDetector =new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
        	@Override
        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        		boolean gestureDetected = false;
        		int deltaX = (int) (e2.getX() - e1.getX());
        		if (Math.abs(deltaX) > 60 ){
        			if( Math.abs(velocityX) > Math.abs(velocityY) ) 
        			{
        				// A rightward fling (positive velocity) goes to the newer message, and a
        				// leftward one goes to the older message.
        				if( velocityX > 0 )
        					onMoveRight();	
        				else
        					onMoveLeft();
        				gestureDetected = true;
        			}
        		}
        		return gestureDetected;
        	}
        });
    }

    /**
     * Shows the next newer message of the label. When getMessageUri(type 1) returns non-null it
     * has already moved mMessageUri. A null result means there is no newer message, so only a
     * toast appears.
     */
    private void onMoveRight() {
        Uri uri = getMessageUri(mLabelId, 1);
        if (uri == null) {
            // With a null uri and no requery, populateFields only logs and returns false, so the
            // current message stays on screen.
            populateFields(uri);
            Toast.makeText(this, getString(R.string.sms_view_is_first_msg), Toast.LENGTH_SHORT).show();
        } else {
            // Reads the transition preference. A value of -1 swaps the content in place with no
            // animation.
            int flag = MessageUtils.getTransEffect(this);
            // -1 means no transition effect
            if (flag == -1) {
                populateFields(uri);
            } else {
                SwitchAnimation.reloadAnimationType(this);
                SwitchAnimation leftInAnim = (new SwitchAnimation(this)).getLeftInAnim();
                SwitchAnimation rightOutAnim = (new SwitchAnimation(this)).getRightOutAnim();
                // The outgoing frame starts its out-animation, and the flag flips so setupView
                // stores the new root in the other frame field. The new content is then filled
                // with forceReQuery, and the incoming frame animates in.
                if (mIsDefaultLayout) {
                    mDefaultFrameLayout.startAnimation(rightOutAnim);
                    mIsDefaultLayout = !mIsDefaultLayout ? true : false;
                    resetContentView(R.layout.sms_view, mIsDefaultLayout);
                    setupView();
                    populateFields(uri, true);
                    mAnotherFrameLayout.startAnimation(leftInAnim);
                } else {
                    mAnotherFrameLayout.startAnimation(rightOutAnim);
                    mIsDefaultLayout = !mIsDefaultLayout ? true : false;
                    resetContentView(R.layout.sms_view, mIsDefaultLayout);
                    setupView();
                    populateFields(uri, true);
                    mDefaultFrameLayout.startAnimation(leftInAnim);
                }
                // Restarts the hide timer for the zoom controls of the newly set up views.
                mHandler.postDelayed(mHideRunnable, 1500);
                updateButtonStatus(3);
            }
        }
    }
    
    /**
     * Mirrors onMoveRight for the next older message, using getMessageUri type 2 and the opposite
     * animations.
     */
    private void onMoveLeft() {
        Uri uri = getMessageUri(mLabelId, 2);
        if (uri == null) {
            populateFields(uri);
            Toast.makeText(this, getString(R.string.sms_view_is_last_msg), Toast.LENGTH_SHORT).show();
        } else {
            int flag = MessageUtils.getTransEffect(this);
            // -1 means no transition effect
            if (flag == -1) {
                populateFields(uri);
            } else {
                SwitchAnimation.reloadAnimationType(this);
                SwitchAnimation leftOutAnim = (new SwitchAnimation(this)).getLeftOutAnim();
                SwitchAnimation rightInAnim = (new SwitchAnimation(this)).getRightInAnim();
                if (mIsDefaultLayout) {
                    mDefaultFrameLayout.startAnimation(leftOutAnim);
                    mIsDefaultLayout = !mIsDefaultLayout ? true : false;
                    resetContentView(R.layout.sms_view, mIsDefaultLayout);
                    setupView();
                    populateFields(uri, true);
                    mAnotherFrameLayout.startAnimation(rightInAnim);
                } else {
                    mAnotherFrameLayout.startAnimation(leftOutAnim);
                    mIsDefaultLayout = !mIsDefaultLayout ? true : false;
                    resetContentView(R.layout.sms_view, mIsDefaultLayout);
                    setupView();
                    populateFields(uri, true);
                    mDefaultFrameLayout.startAnimation(rightInAnim);
                }
                mHandler.postDelayed(mHideRunnable, 1500);
                updateButtonStatus(3);
            }
        }
    }

    /**
     * A placeholder item keeps the options menu non-empty, so the menu key reaches onMenuOpened.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu key toggles the custom TabMenu at the bottom of the window. Returning false keeps
     * the system menu from opening.
     */
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(mTabMenu != null){
            if (mTabMenu.isShowing())
                mTabMenu.dismiss();
            else
                mTabMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    
        }
        return false;
    }

    @Override
    protected void onRestart() {
     	Log.d(TAG, "onRestart ... ");
        super.onRestart();
        // Re-reads the current message on return, so changes made elsewhere show. If the row no
        // longer reads, the activity closes.
        if (!populateFields(getMessageUri(mLabelId, 0))) {
            finish();
        }
        // Restarts the activity when the custom UI selection differs from the one saved in
        // onCreate.
        CustomUIManager.restartIfCustomChanged(this,
                3, mOldCustom);
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume ... ");
        super.onResume();
        // Cloud login is deferred by 3000 ms on every resume.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                CloudUtils.loginCaltelixCloud(ViewSmsActivity.this);
            }
        }, 3000);
        // The swipe hint shows only once, because the stored flag is cleared before the toast.
        if(LocalStorage.getInstance().getNotifySlideSwitchSms()){
            LocalStorage.getInstance().setNotifySlideSwitchSms(false);
            Toast.makeText(this, getString(R.string.sms_view_guesture_switch), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor kept from the last successful populateFields.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }
    
    /**
     * Saves the current text sizes on Back. With an existing config file, the sizes are written as
     * strings and saved, and false lets Back go on closing the screen. Without one, a new
     * CustomConfig carries the sizes to a save dialog, and true makes onKeyDown consume Back.
     */
    private boolean saveCustomConfigForZoom() {
        boolean ret = false;
        float messageTextSize = mMessageView.getTextSize();
        float statusTextSize = mStatusView.getTextSize();

        File currentFile = CustomUIManager
                .getCurrentConfigFile(3);
        if (currentFile != null) {
            CustomUIManager.getMessageInstance().setConfigData(
                    "message_status_font_size",
                    String.valueOf(statusTextSize));
            CustomUIManager.getMessageInstance().setConfigData(
                    "message_body_font_size",
                    String.valueOf(messageTextSize));
            CustomUIManager.getMessageInstance().save(
                    ViewSmsActivity.this);
            ret = false;
        } else {
            CustomConfig customConfig = new CustomConfig();
            customConfig.mMessageFontSetting
                    .setFontSize((int) messageTextSize);
            customConfig.mStatusFontSetting
                    .setFontSize((int) statusTextSize);
            MessageUtils.showSaveConfigDialog(
                    ViewSmsActivity.this,
                    3, customConfig);
            ret = true;
        }
        return ret;
    }
    
    /**
     * Binds views and listeners from the current layout. It runs after onCreate's setContentView
     * and again after each resetContentView, so every field set here refers to the newest views.
     */
    void setupView() {
        // Only one frame field is updated, so the other keeps pointing at the layout that is
        // animating out.
        if (mIsDefaultLayout) {
            mDefaultFrameLayout = (ResizeFrameLayout) findViewById(R.id.root_layout);
        } else {
            mAnotherFrameLayout = (ResizeFrameLayout) findViewById(R.id.root_layout);
        }
        mMessageView = (TextView) findViewById(R.id.text);
        mStatusView = (TextView) findViewById(R.id.status);
        mDeleteButton = (Button) findViewById(R.id.delete);
        mDeleteButton.setOnClickListener(mDeleteListener);
        
        mForwardButton = (Button) findViewById(R.id.forward);
        mForwardButton.setOnClickListener(mForwardListener);
        
        mReplyButton = (Button) findViewById(R.id.reply);
        mReplyButton.setOnClickListener(mReplyListener);
        
        mResendButton = (Button) findViewById(R.id.resend);
        mResendButton.setOnClickListener(mResendListener);
        
        mZoomControls = (ZoomControls) findViewById(R.id.zc_scale);
        mZoomControls.setOnZoomInClickListener(mPlusListener);
        mZoomControls.setOnZoomOutClickListener(mMinusListener);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        // A new detector is built for each layout. dispatchTouchEvent feeds it only touches inside
        // the scroll view.
        mScrollViewGestureDetector = new GestureDetector(
                this, mScrollViewGestureListener);
        
        // The theme calls here style the text views before their sizes are read below.
        ThemeManager.applyCustomUIViewBg(mContentView, 3);
        ThemeManager.applyCustomMessageText(mMessageView);
        ThemeManager.applyCustomStatusText(mStatusView);
        ThemeManager.applyButton(mDeleteButton);
        ThemeManager.applyButton(mReplyButton);
        ThemeManager.applyButton(mForwardButton);
        ThemeManager.applyButton(mResendButton);
        ThemeManager.applySmsContentDivider(findViewById(R.id.sms_content_divider));
        ThemeManager.applyBottomPanel(findViewById(R.id.menu_layout));
        
        // The zoom baseline comes from the themed views, so each message switch resets the text to
        // the themed size.
        mInitContentTextSize = mMessageView.getTextSize();
        mInitStatusTextSize = mStatusView.getTextSize();
        mCurrentContentTextSize = mInitContentTextSize;
        mCurrentStatusTextSize = mInitStatusTextSize;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The background is reapplied after a configuration change that the activity handles
        // itself, such as rotation.
        ThemeManager.applyCustomUIViewBg(mContentView, 3);
    }

    /**
     * Types 1 and 2 query the nearest newer or older summary row of type 1 in the label, using the
     * same date and mid tie rule as getMessageUri. The cursor is closed after moving to its first
     * row. Type 3 returns without a query.
     */
    private void updateButtonStatus(int type) {
        Uri uri = mMessageUri;
        String id = uri.getLastPathSegment();
        String selection;
        switch (type) {
        case 1:
            selection = "(date>" + mDate + " or ("
                    + "date=" + mDate + " and mid"
                    + "<" + id + "))";
            selection = selection + " and label_id="
                    + mLabelId + " and type=1"
                    + " and msg_box != 3";
            Cursor cursor = SqliteWrapper.query(
                    this, MessageSummary.CONTENT_URI, CALTELIX_SMS_PROJECTION,
                    selection, null, " date asc limit 1");

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
            break;
        case 2:
            selection = "(date<" + mDate + " or ("
                    + "date=" + mDate + " and mid"
                    + ">" + id + "))";
            selection = selection + " and label_id="
                    + mLabelId + " and type=1"
                    + " and msg_box != 3";
            Cursor c = SqliteWrapper.query(this, MessageSummary.CONTENT_URI,
                    CALTELIX_SMS_PROJECTION, selection, null, " date desc limit 1");

            if (c != null) {
                try {
                    c.moveToFirst();
                } finally {
                    c.close();
                }
            }

            break;
        case 3:
            break;
        default:
            break;
        }

    }
    
    /**
     * Shows the zoom controls and restarts the 1500 ms hide timer. Removing the pending runnable
     * first keeps an earlier post from hiding the controls too soon.
     */
    private void showScaleView(){
        Log.d(TAG, "showScaleView");
        mZoomControls.show();
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, 1500);
    }
    
    /**
     * The zoom buttons step by 2 px and mark the zoom as changed, so Back offers to save it.
     */
    View.OnClickListener mMinusListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            scaleView(-2);
            showScaleView();
            mIsZoomChanged = true;
            
        }
    };

    View.OnClickListener mPlusListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            scaleView(2);
            showScaleView();
            mIsZoomChanged = true;
        }
    };

    View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(ViewSmsActivity.this, "SingleMsgDelete");
            // The confirm dialog receives the locked flag, which populateFields reads from the sms
            // row.
            MessageUtils.confirmDelMsgDialog(ViewSmsActivity.this, mMessageUri, mLocked);
        }
    };

    View.OnClickListener mForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(ViewSmsActivity.this, "SingleMsgForward");
            MessageUtils.forwardSms(ViewSmsActivity.this, mBody);
        }
    };

    View.OnClickListener mReplyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(ViewSmsActivity.this, "SingleMsgReply");
            // Reply depends on the item type: an sms replies to mAddress, a chat item opens its
            // thread, and any other type does nothing.
            if("com.caltelix.msg.item/sms".equalsIgnoreCase(mMimeType)){
                MessageUtils.replyMessage(ViewSmsActivity.this, mAddress);
        	}else if("com.caltelix.msg.item/chat".equalsIgnoreCase(mMimeType)){
                MessageUtils.openThread(ViewSmsActivity.this, mThreadSummaryId);
        	}
        }
    };
    
    View.OnClickListener mResendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands off the resend and closes the screen at once.
            MessageUtils.resendSms(ViewSmsActivity.this, mMessageUri);
            finish();
        }
    };

    /**
     * Only single taps inside the message area have an effect: they bring up the zoom controls.
     * The other callbacks do nothing.
     */
    GestureDetector.OnGestureListener mScrollViewGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            clickCallBack();
            return true;
        }

        private void clickCallBack() {
            showScaleView();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * An avatar_size of -1 keeps the view's own size. Any other value is a dip size, converted to
     * pixels by CommonLib.getPixByDip and used for both width and height.
     */
    private void setAvatarCustomSize(ImageView leftView) {
        int avatarSize = CustomUIManager.getMessageInstance().getInt("avatar_size");
        if(-1 != avatarSize) {
            ViewGroup.LayoutParams layoutParams = 
    				new ViewGroup.LayoutParams(
    						CommonLib.getPixByDip(avatarSize),
    						CommonLib.getPixByDip(avatarSize));
            leftView.setLayoutParams(layoutParams);
        }
        setLeftTitleView(leftView);
    }

    /**
     * type 0: the current uri, 1: the next newer message, 2: the next older message.
     */
    private Uri getMessageUri(long labelId, int type) {
        // For type 1, the filter keeps rows with date > mDate, or an equal date and a smaller mid,
        // sorted by ascending date. Type 2 is the mirror, sorted by descending date. Example:
        // mDate = 5000 and id = 42 give date>5000 or (date=5000 and mid<42). Both types skip
        // summary rows of type 2, message box 3 and update items.
        String selection = null;
        String order = null;
        // The current message id, compared against the summary table's mid when two dates are
        // equal.
        String id = mMessageUri.getLastPathSegment();
        switch (type) {
        case 0:
            selection = null;
            order = null;
            break;
        case 1:
            selection = "(date>" + mDate + " or ("
                    + "date=" + mDate + " and mid"
                    + "<" + id + "))";
            selection = selection + " and label_id="
                    + mLabelId + " and type!=2 and "
                    + "msg_box != 3"
                    + " and (mime_type IS  NULL "
                    + " or mime_type != 'com.caltelix.msg.item/update')";
            order = " date asc limit 1";
            break;
        case 2:
            selection = "(date<" + mDate + " or ("
                    + "date=" + mDate + " and mid"
                    + ">" + id + "))";
            selection = selection + " and label_id="
                    + mLabelId + " and type!=2 and "
                    + "msg_box != 3"
                    + " and (mime_type IS  NULL "
                    + " or mime_type != 'com.caltelix.msg.item/update')";
            order = " date desc limit 1";
            break;
        }
        Cursor cursor = null;
        Uri uri = null;
        // Type 0 runs no query and returns mMessageUri unchanged.
        if(type == 0){
            uri = mMessageUri;
        } else{
            cursor = SqliteWrapper.query(this,
                    MessageSummary.CONTENT_URI, CALTELIX_SMS_PROJECTION, selection, null,
                    order);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {             
                        long mid = cursor.getLong(cursor.getColumnIndex("mid"));
                        int msgType = cursor.getInt(cursor.getColumnIndex("type"));
                        // Summary type 4 builds a type-4 uri, and every other type is built as
                        // type 1.
                        if(msgType == 4){
                            // The neighbour becomes the current message here, before
                            // populateFields runs, so later lookups page onward from it.
                            mMessageUri = MessageSummary.getMessageUri(4, mid);
                        }else{
                            mMessageUri = MessageSummary.getMessageUri(1, mid);
                        }
                        return mMessageUri;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached with null when no neighbour row exists, leaving mMessageUri unchanged.
        return uri;
    }

    private boolean populateFields(Uri messageUri) {
        return populateFields(messageUri, false);
    }

    /**
     * Reads one message row into the fields and views, and returns false when the uri is null or
     * the query yields no row. With forceReQuery, a null uri falls back to the current
     * mMessageUri.
     */
    private boolean populateFields(Uri messageUri, boolean forceReQuery) {
        if (messageUri == null) {
            Log.e("ViewSmsActivity", "mMessageUri is null! ");
            if (forceReQuery) {
                messageUri = getMessageUri(mLabelId, 0);
                if (messageUri == null) {
                    Log.e("ViewSmsActivity", "mMessageUri is null! ");
                    return false;
                }
            } else {
                return false;
            }
        }

        Cursor msgCursor = null;
        boolean isCaltelixMsg = MessageUtils.isCaltelixMsgUri(messageUri);
        if(isCaltelixMsg){
            // Caltelix messages are queried with all columns, since their column names differ from
            // the sms projection.
            msgCursor = SqliteWrapper.query(this, messageUri, null, null, null, null);
        } else{
            msgCursor = SqliteWrapper.query(this, messageUri, SMS_PROJECTION, null, null, null);
        }
        // The old cursor is closed only after the new query has a row, so a failed read keeps the
        // previous message and cursor.
        if (msgCursor != null && msgCursor.moveToFirst()) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = msgCursor;
            if(isCaltelixMsg){
                mReaded = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("read"));
                mType = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("type"));
                mAddress = mCursor
                        .getString(mCursor
                                .getColumnIndexOrThrow("address"));
                mDate = mCursor.getLong(mCursor
                        .getColumnIndexOrThrow("date"));
                // The stored time is passed through MessageUtils.getOffsetedDateTime before it is
                // shown and before neighbour lookups use it.
                mDate = MessageUtils.getOffsetedDateTime(this, mDate);
                mBody = mCursor
                        .getString(mCursor
                                .getColumnIndexOrThrow("text_body"));
                mThreadSummaryId =  mCursor
                        .getLong(mCursor
                                .getColumnIndexOrThrow("thread_id"));
                mMimeType = mCursor.getString(mCursor.getColumnIndexOrThrow("mime_type"));
                mMessageView.setText(MessageUtils.getSmileText(mBody));
                String description = formatDescibeText();
                mStatusView.setText(description);
            } else{
                mReaded = mCursor.getInt(mCursor.getColumnIndexOrThrow(Sms.READ));
                mType = mCursor.getInt(mCursor.getColumnIndexOrThrow(Sms.TYPE));
                mLocked = mCursor.getInt(mCursor.getColumnIndexOrThrow(Sms.LOCKED)) == 1;
                mStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow(Sms.STATUS));
                mAddress = mCursor.getString(mCursor.getColumnIndexOrThrow(Sms.ADDRESS));
                mDate = mCursor.getLong(mCursor.getColumnIndexOrThrow(Sms.DATE));
                mDate = MessageUtils.getOffsetedDateTime(this, mDate);
                mBody = mCursor.getString(mCursor.getColumnIndexOrThrow(Sms.BODY));
                long threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow(Sms.THREAD_ID));
                // A failure to map the thread is only printed, and the previous mThreadSummaryId
                // stays.
                try{
                    mThreadSummaryId = ThreadSummary.getOrCreateThreadId(this, threadId);
                } catch(Exception e){
                    e.printStackTrace();
                }
                mMimeType = "com.caltelix.msg.item/sms";
                mMessageView.setText(MessageUtils.getSmileText(mBody));
                String description = formatDescibeText();
                mStatusView.setText(description);
            }                       
            // Reply shows only for a received message from a single address. An address list
            // joined by comma or semicolon hides it.
            if (mType == Sms.MESSAGE_TYPE_INBOX && !isMultiConcact(mAddress)) {
                mReplyButton.setVisibility(View.VISIBLE);
            } else {
                mReplyButton.setVisibility(View.GONE);
            }
            // Resend shows only for messages of the failed sms type.
            if(mType == Sms.MESSAGE_TYPE_FAILED){
                mResendButton.setVisibility(View.VISIBLE);
            }else{
                mResendButton.setVisibility(View.GONE);
            }
            mForwardButton.setVisibility(View.VISIBLE);
            setTitleView();
            
            // Releases the cursor's data but keeps the object, so onKeyDown can requery it.
            mCursor.deactivate();
            // An unread message is marked read after 500 ms, and then the new-message notification
            // is cancelled and the indicators are refreshed. The runnable reads mMessageUri at the
            // time it runs.
            if (mReaded == 0) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if(isCaltelixMsg){
                            MessageUtils.markCaltelixMsgAsReaded(ViewSmsActivity.this, mMessageUri);
                        } else{
                            MessageUtils.markSmsAsReaded(ViewSmsActivity.this, mMessageUri);                            
                        }
                        MessagingNotification.cancelNotification(ViewSmsActivity.this,
                                MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID);
                        MessagingNotification.updateSendFailedNotification(ViewSmsActivity.this);
                        MessagingNotification.nonBlockingUpdateNewMessageIndicator(ViewSmsActivity.this, false, false);
                    }
                };
                mHandler.postDelayed(r, 500);
            }
            return true;
        } else {
            Log.w("ViewSmsActivity", "Message invalid: " + messageUri + " mCursor:" + mCursor);
        }
        return false;
    }

    private String formatDescibeText() {
        // Received messages show the sender's name, and all others show the "you" string. A
        // non-empty status is appended with a leading comma, for example ", Failed".
        String name = mType
                                             == Sms.MESSAGE_TYPE_INBOX ? getContact(mAddress)
                                                     : getString(R.string.you);
        String time = formatDateString(mDate);
        String status = MessageUtils.getSmsMeaningStatus(this, mType, mStatus);
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(status)) {
            sb.append(", ").append(status);
        }
        return getString(R.string.message_status_describe, name, time, sb.toString());
    }

    /**
     * Resolves each number to a name and joins the names with commas. A semicolon takes precedence
     * as the separator. Example: "111;222" gives "name1,name2". A single number or null goes
     * straight to the lookup.
     */
    private String getContact(String number) {
        if (number != null
                && (number.indexOf(";") != -1 || number.indexOf(",") != -1)) {
            String[] numbers=null;
            if (number.indexOf(";") != -1) {
                 numbers = number.split(";");
            } else {
                 numbers = number.split(",");
            }

            if (numbers != null && numbers.length > 0) {
                StringBuffer name = new StringBuffer(
                        MessageUtils.getContactNameByAddress(this,
                                numbers[0]));
                for (int i = 1; i < numbers.length; i++) {
                    name.append("," +MessageUtils.getContactNameByAddress(this,
                                    numbers[i]));
                }
                number = name.toString();
            }
        } else {
            number=MessageUtils.getContactNameByAddress(this,
                    number);
        }
        return number;
    }

    /**
     * Returns true for a comma or semicolon anywhere, as in "111,222". A null address counts as a
     * single address.
     */
    private boolean isMultiConcact(String number) {
        if (number != null
                && (number.contains(",") || number.contains(";"))) {
            return true;
        }
        return false;
    }
    
    /**
     * Formats in the device's date format and time format, joined by two spaces. java.sql.Date is
     * used here only as a java.util.Date.
     */
    String formatDateString(long date) {
        Date d = new Date(date);
        return formatDateString(d);
    }

    private String formatDateString(Date d) {
        return DateFormat.getDateFormat(this).format(d) + "  "
                + DateFormat.getTimeFormat(this).format(d);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Handles tab menu clicks and returns true for the actions it ran.
     */
    public boolean onOptionsItemSelected(int itemId) {
        boolean handled;

        switch (itemId) {
            case R.id.menu_forward_message: {
                MessageUtils.forwardSms(ViewSmsActivity.this, mBody);
                handled = true;
                break;
            }
            case R.id.menu_copy_message_text: {
                handled = true;
                MessageUtils.copyToClipboard(ViewSmsActivity.this, mBody);
                Toast.makeText(ViewSmsActivity.this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.menu_open_thread: {            	
                handled = true;
                MessageUtils.openThread(ViewSmsActivity.this, mThreadSummaryId);
                break;
            }
            case R.id.menu_share_message: {
                handled = true;
                MessageUtils.shareTextMessage(ViewSmsActivity.this, mBody);
                break;
            }
            case R.id.menu_add_to_plan: {
                handled = true;
                MessageUtils.addToPlan(ViewSmsActivity.this, mBody);
                break;
            }
            case R.id.menu_move: {
                MessageUtils.showMoveToFolderDialog(this, mMessageUri);
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The call key dials mAddress, falling back to the address column of the kept cursor.
        String addr = null;
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
            if (mAddress != null) {
                addr = mAddress;
            } else {
                if (mCursor != null) {
                    mCursor.requery();
                    if (mCursor.moveToFirst()) {
                        addr = mCursor.getString(
                                mCursor.getColumnIndexOrThrow(Sms.ADDRESS));
                    } else {
                        Log.d(TAG, "!mCursor.moveToFirst()");
                        break;
                    }
                } else {
                    break;
                }
            }
            if(addr == null){
                Log.e(TAG, "addr is null");
                break;
            }
            // Semicolons are turned into commas before the split, so "111;222" yields two entries
            // and no call is placed. Only a single number is dialled.
            String[] addrs = addr.replace(";", ",").split(",");
            if(addrs != null && addrs.length <= 1){
                Intent intent = new Intent(Intent.ACTION_CALL, Uri
                        .parse("tel:" + addrs[0]));
                startActivity(intent);
                return true;
            } else{
                Log.e(TAG, "address is null or has multiple addresses");
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            // When the zoom has changed, saveCustomConfigForZoom decides what happens: true
            // consumes Back while the save dialog is up.
            if(mIsZoomChanged){
                if (saveCustomConfigForZoom())
                    return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every touch feeds the page-switch detector, and the scale detector when present, before
     * normal dispatch. The tap detector sees only touches inside the scroll view and outside the
     * title bar, so taps on the title bar do not bring up the zoom controls.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Log.d(TAG,
                "onTouchEvent action:"
                        + (ev.getAction() & MotionEvent.ACTION_MASK));
        Log.d(TAG, "isInRectArea:"
                + CommonLib.isInRectArea(ev, mScrollView));
        if (!(CommonLib.isInRectArea(ev, mCustomTitleBar))) {
            if (CommonLib.isInRectArea(ev, mScrollView)) {
                mScrollViewGestureDetector.onTouchEvent(ev);
            }
        }
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(ev);
        }
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Adds the step to both sizes and clamps each to 6..60 px. Example: 58 + 2 = 60, 60 + 2 = 62
     * clamps to 60, and 7 - 2 = 5 clamps to 6.
     */
    private void scaleView(int progress) {
        mCurrentContentTextSize += progress;
        mCurrentStatusTextSize += progress;
        mCurrentContentTextSize = mCurrentContentTextSize > 60 ? 60
                : mCurrentContentTextSize < 6 ? 6 : mCurrentContentTextSize;
        mCurrentStatusTextSize = mCurrentStatusTextSize > 60 ? 60
                : mCurrentStatusTextSize < 6 ? 6 : mCurrentStatusTextSize;

        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mCurrentContentTextSize);
        mStatusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mCurrentStatusTextSize);
    }
    
    /**
     * Rebuilds the title bar for mAddress: avatar on the left and call button on the right. A tap
     * action is added when the address resolves to exactly one contact.
     */
    private void setTitleView(){
        removeTitleMenuViews();
        ArrayList<String> addr = new ArrayList<String>();
        addr.add(mAddress);
        ContactList contacts = ContactList.getByNumbers(addr,true);
        ImageView titleViewLeft = MessageUtils.getAvatarView(this, contacts);
        View titleViewRight = MessageUtils.getTitleMenuCall(this, contacts, null);
        setAvatarCustomSize(titleViewLeft);
        addRightTitleView(titleViewRight);
        // The call button is hidden for caltelix addresses.
        if(CaltelixContact.isCaltelixAddress(mAddress)) {
            titleViewRight.setVisibility(View.GONE);
        }
        // A contact that exists opens its details, and an unknown one opens the add-contact flow.
        if(contacts != null && contacts.size() == 1) {
            final Contact contact = contacts.get(0);
            if(contact.existsInDatabase()){
                setTitleViewListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MessageUtils.viewContact(ViewSmsActivity.this, contact);
                    }
                });
            }else{
                setTitleViewListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MessageUtils.addContact(ViewSmsActivity.this, contact);
                    }
                });
            }
        }
        // The title and location text use the name or names resolved by getContact.
        if(contacts != null && contacts.size() > 0) {
            final Contact contact = contacts.get(0);
            setTitle(getContact(mAddress), 17, 18);
            setLocation(mAddress, getContact(mAddress), 17,
                    13, this);
        }
    }
}
