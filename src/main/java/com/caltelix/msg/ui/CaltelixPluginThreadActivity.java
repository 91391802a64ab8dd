/*
 * Shows one message thread from the CaltelixMsg provider and lets the user add chat text to it,
 * which is saved to the provider before XmppClientService is started. The thread id comes from the
 * launching intent; it drives both the list cursor and the Conversation used for the title and for
 * read marking. Rows offer copy, delete, share and add-to-plan context actions, and a batch mode
 * adds a select-all title checkbox and a footer delete button driven by adapter callbacks. Pinch
 * gestures or zoom controls step the adapter's text sizes and save them on dialog dismiss. Window
 * resizes and taps decide, through notifyBottomPanelChange, whether the keyboard or the attachment
 * tab host owns the bottom and whether the top panel shows.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventListener;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomConfig;
import com.caltelix.msg.customui.CustomUIConvConfig;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.util.CloudUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.ResizeFrameLayout;
import com.caltelix.msg.widget.TabMenu;

import java.util.Hashtable;

/**
 * The adapter reports selection and delete-mode changes back through the two onChanged overloads,
 * which show or hide the footer delete controls.
 */
public class CaltelixPluginThreadActivity extends BaseTitleActivity
        implements
            View.OnClickListener,
            TextView.OnEditorActionListener,
            EventListener,
            NickNamePickListener,
            CaltelixPluginThreadListAdapter.CheckChangeListener,
            CaltelixPluginThreadListAdapter.DeleteModeChangeListener {

    /**
     * Tag for every log line written by this activity, including the lines written through log().
     */
    private static final String LOG_TAG = "CustomerInteractionActivity";

    private TabMenu mTabMenu;

    private Conversation mConversation;

    private String mAddressFrom;
    /**
     * Read from the intent's "thread_id" extra in initMessageList, with 0 when the extra is
     * missing; it selects the provider rows and the Conversation marked read in onStart and
     * onUserInteraction.
     */
    long mThreadSummaryId;
    /**
     * Custom UI name for slot 2, captured in onCreate so that onRestart can pass it to
     * restartIfCustomChanged for comparison.
     */
    private String mOldCustom;

    private View mFooterLayout;
    private Button mDeleteButton, mSelectButton;

    // Context menu ids
    private static final int MENU_COPY_MESSAGE_TEXT = 24;
    private static final int MENU_DELETE_MESSAGE = 18;
    private static final int MENU_SHARE_MESSAGE = 31;
    private static final int MENU_ADD_TO_PLAN = 33;

    // Tab menu id that toggles the delete mode
    private static final int MENU_TOGGLE_DELETE_MODE = 32;

    /**
     * Owns the thread cursor from getQueryCursor, which onDestroy closes if it is still open.
     */
    public CaltelixPluginThreadListAdapter mListAdapter;
    private AttachmentForAssistantTabHost mTabHost;

    private MessageListView mMsgListView;

    /**
     * Built lazily on the first showScaleDialog call and reused for later calls.
     */
    private AlertDialog mScaleDialog;

    private boolean mIsFromPopupWindow;

    /**
     * Restored from the saved state when there is one, otherwise from intent extras; both default
     * to false.
     */
    private boolean mExitOnSent;
    /**
     * When true, exitComposeMessageActivity also moves the task to the back after running its exit
     * action.
     */
    private boolean mExitToTopOnCancel;

    private boolean mIsKeyboardOpen; // Whether the hardware keyboard is visible
    /**
     * Set by a change to landscape so the next resize seen by resizeListener is skipped once
     * rather than read as the input method opening or closing.
     */
    private boolean mIgnoreLandResize = false;
    /**
     * Inferred in resizeListener from whether the window height shrank.
     */
    private boolean mIsInputMethodShow = false; // Whether the inputmethod is
                                                // visible
    private boolean mIsLandscape; // Whether we're in landscape mode
    /**
     * Kept in step with the tab host's real visibility by setTabHostVisibility and read by
     * notifyBottomPanelChange.
     */
    private boolean mIsTabHostShow = false;

    /**
     * Bubble view setting seen at the last check; onRestart compares it with the current setting
     * to decide whether to rebind the list.
     */
    private boolean mCurrentBubbleMode = true;

    /**
     * Left null when CommonLib reports no scale gesture support, and dispatchTouchEvent checks for
     * that before feeding touches to it.
     */
    private ScaleGestureDetector mScaleDetector;

    /**
     * Prefixes the message with the thread id and a method name read from stack frame index 3, so
     * the number of frames between getStackTrace and the caller decides which method is named;
     * calling log through another helper would shift it.
     */
    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack = current.getStackTrace();
        String methodName = stack[3].getMethodName();
        Log.d(LOG_TAG, "[" + tid + "] [" + methodName + "] " + logMsg);
    }

    private View mTopPanel;
    private View mBottomPanel;

    /**
     * Called after the cursor is moved to a row; a failed move leaves it before the first or after
     * the last row, which is logged with a fresh exception so the log carries a stack trace.
     */
    private boolean isCursorValid() {
        // Check whether the cursor is valid or not.
        Cursor cursor = mListAdapter.getCursor();
        if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            Log.e(LOG_TAG, "Bad cursor.", new RuntimeException());
            return false;
        }
        return true;
    }

    /**
     * Posted to only by resizeListener, so resize handling runs later on the looper of the thread
     * that built the activity instead of inside the resize callback.
     */
    private final Handler mAttachmentEditorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The list view supplies AdapterContextMenuInfo; any other menuInfo type is logged and no URI
     * items are added.
     */
    private void addPositionBasedMenuItems(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "bad menuInfo");
            return;
        }

        final int position = info.position;
        addUriSpecificMenuItems(menu, v, position);
    }

    /**
     * parse uri in message item
     */
    private Uri getSelectedUriFromMessageList(ListView msgListView, int position) {
        // If the context menu was opened over a uri, get that uri.
        View view = msgListView.getChildAt(position);
        // getChildAt indexes the child views currently attached to the list, so position is taken
        // as an index among those rows.
        if (view != null && view instanceof MessageListItem) {
            view = ((MessageListItem) msgListView.getChildAt(position));
        }

        if (view == null) {
            return null;
        }

        // Check for linkified text.
        int selStart, selEnd;
        CharSequence msgText = null;
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        if (textView != null) {
            msgText = textView.getText();
            selStart = textView.getSelectionStart();
            selEnd = textView.getSelectionEnd();
        } else {
            // -1 marks the absence of a selection so the body_text_view fallback below is tried.
            selStart = selEnd = -1;
        }

        if (selStart == -1) {
            // No selection in text_view; try the body text view.
            textView = (TextView) view.findViewById(R.id.body_text_view);
            if (textView != null) {
                msgText = textView.getText();
                selStart = textView.getSelectionStart();
                selEnd = textView.getSelectionEnd();
            }
        }

        // Equal start and end, including both being -1, means no selected range, so no URI is
        // returned.
        if (selStart != selEnd) {
            int min = Math.min(selStart, selEnd);
            int max = Math.max(selStart, selEnd);

            // Needs the text to be Spanned whenever a range is selected; for a selection of 5 to
            // 12 that covers exactly one link, that link's URL is returned, and zero or several
            // links give null.
            URLSpan[] urls = ((Spanned) msgText).getSpans(min, max, URLSpan.class);

            if (urls.length == 1) {
                return Uri.parse(urls[0].getURL());
            }
        }

        return null;
    }

    /**
     * v is the list view the context menu was opened on; an intent with
     * CATEGORY_SELECTED_ALTERNATIVE makes addIntentOptions add one item per activity that handles
     * the selected URI.
     */
    private void addUriSpecificMenuItems(ContextMenu menu, View v, int position) {
        ListView listView = (ListView) v;
        // Get the Uri.
        final Uri uri = getSelectedUriFromMessageList(listView, position);

        if (uri != null) {
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_SELECTED_ALTERNATIVE);
            menu.addIntentOptions(Menu.NONE, Menu.NONE, Menu.NONE,
                    new ComponentName(this, CaltelixPluginThreadActivity.class), null, intent,
                    Menu.NONE, null);
        }
    }

    /**
     * Returns true only when the intent came from a failed download notification, in which case
     * the failed download notification is cancelled first.
     */
    public static boolean cancelFailedDownloadNotification(Intent intent, Context context) {
        if (MessagingNotification.isFailedToDownload(intent)) {
            // Cancel any failed download notification
            MessagingNotification.cancelNotification(context,
                    MessagingNotification.DOWNLOAD_FAILED_NOTIFICATION_ID);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the content view must be set before initResourceRefs looks up views,
        // and initialize must run before setTitleView because initActivityState loads the
        // Conversation the title reads.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.caltelix_plugin_thread_activity);
        setProgressBarVisibility(false);
        ThemeManager.applyCustomUIViewBg(mContentView, 2);

        mCurrentBubbleMode = MessageUtils.isBubbleView(this);
        mOldCustom = CustomUIManager.getCurrentCustom(2);

        // Resizing the window for the soft keyboard is what lets resizeListener see height
        // changes; the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initResourceRefs();

        // Without scale gesture support no detector is created, and text size can still be changed
        // through the zoom dialog.
        if (CommonLib.isSupportScaleGesture(this)) {
            mScaleDetector = new ScaleGestureDetector(this, new ScaleDetectorListener());
        }

        initialize(savedInstanceState);

        setTitleView();
        mRootLayout.setOnResizeListener(resizeListener);

        // The tab menu layout depends on whether the pro key is installed; both send clicks to
        // onOptionsItemSelected(int).
        if (MmsApp.IS_PRO_KEY_INSTALLED) {
            mTabMenu = new TabMenu(this, R.menu.tabmenu_customer_interaction_pro);
        } else {
            mTabMenu = new TabMenu(this, R.menu.tabmenu_customer_interaction);
        }
        mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int menuId) {
                onOptionsItemSelected(menuId);
            }

        });
        Cache.getInstance().reloadCurrentLangSupportEnable(getApplicationContext());
        // The adapter's text sizes are static, so they are pushed from the bubble config on each
        // creation before any row is drawn.
        CaltelixPluginThreadListAdapter.setDateTextSize(CustomUIConvConfig
                .getBubbleDateTextSize(CaltelixPluginThreadActivity.this));
        CaltelixPluginThreadListAdapter.setReceivedBodyTextSize(CustomUIConvConfig
                .getBubbleReceivedTextSize(CaltelixPluginThreadActivity.this));
        CaltelixPluginThreadListAdapter.setSentBodyTextSize(CustomUIConvConfig
                .getBubbleSentTextSize(CaltelixPluginThreadActivity.this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // A placeholder item makes the system menu key open a menu at all; onMenuOpened then shows
        // the TabMenu instead.
        menu.add("menu");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Each menu key press toggles the TabMenu, anchored at the bottom of compose_linearlayout.
        if (mTabMenu != null) {
            if (mTabMenu.isShowing()) {
                mTabMenu.dismiss();
            } else {
                mTabMenu.showAtLocation(findViewById(R.id.compose_linearlayout),
                        Gravity.BOTTOM, 0, 0);
            }
            // Batch mode is offered only while the list has at least one row.
            if (mListAdapter != null && mListAdapter.getCount() > 0) {
                mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, true);
            } else {
                mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, false);
            }
        }
        // Returning false keeps the system options panel from showing, so only the TabMenu
        // appears.
        return false;
    };

    /**
     * Restores the flags and conversation first, then builds the list, then records keyboard and
     * orientation state for later configuration changes.
     */
    public void initialize(Bundle savedInstanceState) {
        Intent intent = getIntent();
        initActivityState(savedInstanceState, intent);

        cancelFailedDownloadNotification(getIntent(), this);

        initMessageList();

        Configuration config = getResources().getConfiguration();
        // KEYBOARDHIDDEN_NO means a hardware keyboard is exposed.
        mIsKeyboardOpen = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
        mIsLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // If the bubble view setting changed while the activity was stopped, rebinding the adapter
        // makes the list rebuild its row views in the new style.
        boolean bubbleMode = MessageUtils.isBubbleView(this);
        if (bubbleMode != mCurrentBubbleMode) {

            mMsgListView.setAdapter(mListAdapter);
            mCurrentBubbleMode = bubbleMode;
            mListAdapter.notifyDataSetChanged();
        }
        // Passing the name captured in onCreate lets CustomUIManager restart the activity when the
        // slot 2 custom UI changed meanwhile.
        CustomUIManager.restartIfCustomChanged(this, 2, mOldCustom);
    }

    @Override
    protected void onStart() {

        super.onStart();

        initFocus();

        // The thread is marked read each time the activity becomes visible.
        Conversation conv = Conversation.get(this, mThreadSummaryId);
        conv.markAsRead();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only true flags are written; a missing key reads back as false in initActivityState.
        if (mExitOnSent) {
            outState.putBoolean("exit_on_sent", mExitOnSent);
        }
        if (mExitToTopOnCancel) {
            outState.putBoolean("exit_to_top", mExitToTopOnCancel);
        }
        if (mIsFromPopupWindow) {
            outState.putBoolean("is_from_popup", mIsFromPopupWindow);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Registration under "ui" is paired with removal in onPause, so Core events arrive only
        // while the activity is in the foreground.
        Core.getInstance().addListener("ui", this);

        mMessageListItemHandler.postDelayed(new Runnable() {
            public void run() {
            }
        }, 100);

        // Starts a cloud login three seconds after each resume.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                CloudUtils.loginCaltelixCloud(CaltelixPluginThreadActivity.this);
            }
        }, 3000);
        // Redraws the rows on each resume so they reflect the current data and text sizes.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Core.getInstance().removeListener("ui", this);
    }

    @Override
    protected void onStop() {

        super.onStop();

        log("onStop: save draft");

        // Clears the stored compose thread id each time the activity stops.
        PreferenceHelper.removeComposeThreadId(this);

    }

    @Override
    protected void onDestroy() {
        // The adapter's cursor is closed here if it is still open, before the base class tears
        // down.
        if (mListAdapter != null && mListAdapter.getCursor() != null
                && !mListAdapter.getCursor().isClosed()) {
            mListAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set before the base call so the resize that follows a turn to landscape is ignored once
        // by resizeListener.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIgnoreLandResize = true;
        }
        super.onConfigurationChanged(newConfig);
        Log.v(LOG_TAG, "onConfigurationChanged: " + newConfig);
        mIsKeyboardOpen = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
        boolean newIsLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (mIsLandscape != newIsLandscape) {
            mIsLandscape = newIsLandscape;
        }

        // The custom background is reapplied after every configuration change.
        ThemeManager.applyCustomUIViewBg(mContentView, 2);
    }

    @Override
    public void onUserInteraction() {
        Log.v(LOG_TAG, "onUserInteraction()");
        // Runs on every touch or key the activity receives, each time looking up the conversation
        // and marking it read.
        Conversation conv = Conversation.get(this, mThreadSummaryId);
        conv.markAsRead();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(LOG_TAG, "onWindowFocusChanged()->hasFocus:" + hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and centre keys first close a visible tab host, then leave delete mode, and only
        // when neither applies finish the activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mTabHost != null && mTabHost.getVisibility() == View.VISIBLE) {
                    notifyBottomPanelChange(BOTTM_PANEL_TABHOST_EXIT);
                    return true;
                }
                if (mListAdapter.getDeleteMode()) {
                    mListAdapter.setDeleteMode(false);
                    return true;
                }
                exitComposeMessageActivity(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                break;
            // A selected item that is not a Cursor is logged and the key goes to default handling.
            case KeyEvent.KEYCODE_DEL:
                if ((mListAdapter != null) && mMsgListView.isFocused()) {
                    Cursor cursor;
                    try {
                        cursor = (Cursor) mMsgListView.getSelectedItem();
                    } catch (ClassCastException e) {
                        Log.e(LOG_TAG, "Unexpected ClassCastException.", e);
                        return super.onKeyDown(keyCode, event);
                    }
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The exit action runs first; with mExitToTopOnCancel set the task is then moved to the back.
     */
    private void exitComposeMessageActivity(Runnable exit) {
        exit.run();

        if (mExitToTopOnCancel) {
            moveTaskToBack(true);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Returns false after handling a known id and true for any other id.
     */
    public boolean onOptionsItemSelected(int itemId) {
        switch (itemId) {
            case MENU_TOGGLE_DELETE_MODE:
                mListAdapter.setDeleteMode(!mListAdapter.getDeleteMode());
                break;
            case R.id.menu_batch_mode:
                mListAdapter.setDeleteMode(!mListAdapter.getDeleteMode());
                // A select-all checkbox is added to the title bar when batch mode is toggled on,
                // and the title bar is cleared when it is toggled off.
                final CheckBox checkBox = new CheckBox(this);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mListAdapter.selectAll(true);
                        } else {
                            mListAdapter.selectAll(false);
                        }
                    }
                });
                // A new checkbox is made on each toggle; passing null when delete mode ends clears
                // the title's right view.
                addRightTitleView(mListAdapter.getDeleteMode() ? checkBox : null);
                break;
            case R.id.menu_to_zoom_text_size:
                showScaleDialog();
                break;
            default:
                return true;
        }
        return false;

    }

    /**
     * Must run after setContentView; initMultiDeleteView has to come before the theme calls
     * because it assigns mDeleteButton and mFooterLayout, which would otherwise be null there.
     */
    private void initResourceRefs() {
        mMsgListView = (MessageListView) findViewById(R.id.history);
        // This header shifts adapter positions, which MsgListMenuClickListener undoes with
        // getHeaderViewsCount.
        MessageUtils.addEmptyHeaderView(mMsgListView);
        mMsgListView.setDivider(null);

        mBottomPanel = findViewById(R.id.bottom_panel);
        mTopPanel = findViewById(R.id.recipients_subject_linear);
        mTopPanel.setFocusable(false);
        initMultiDeleteView();

        EditText textEditor = (EditText) findViewById(R.id.text_editor);
        textEditor.setOnClickListener(mTextEditorClickListener);
        textEditor.setOnEditorActionListener(this);
        // The tab host is tied to the text editor so its attachments can act on that editor.
        mTabHost = (AttachmentForAssistantTabHost) findViewById(R.id.tabhost);
        mTabHost.initListeners(textEditor, null);
        findViewById(R.id.showtab).setOnClickListener(this);

        ThemeManager.applyBottomPanel(mBottomPanel);
        ThemeManager.applyButton(mDeleteButton);
        ThemeManager.applyBottomPanel(mFooterLayout);
    }

    /**
     * Acts only on a real transition, so the toggle icon and mIsTabHostShow change together with
     * the tab host's visibility.
     */
    protected void setTabHostVisibility(boolean visibility) {
        ImageView showTabImageView = (ImageView) findViewById(R.id.showtab);
        if (visibility) {
            if (mTabHost != null && mTabHost.getVisibility() == View.GONE) {
                mTabHost.setVisibility(View.VISIBLE);
                showTabImageView.setBackgroundResource(R.drawable.btn_show_keyboard_df);
                mIsTabHostShow = true;
            }
        } else {
            if (mTabHost != null && mTabHost.getVisibility() == View.VISIBLE) {
                mTabHost.setVisibility(View.GONE);
                showTabImageView.setBackgroundResource(R.drawable.btn_attach_df);
                mIsTabHostShow = false;
            }
        }
    }

    /**
     * Message code 2 is accepted silently; any other code is logged as unknown.
     */
    private final Handler mMessageListItemHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    break;
                default:
                    Log.w(LOG_TAG, "Unknown message: " + msg.what);
                    break;
            }

        }

    };

    /**
     * The null check makes list setup happen once per activity instance, even though initialize
     * takes no such guard.
     */
    private void initMessageList() {
        if (mListAdapter == null) {
            mThreadSummaryId = getIntent().getLongExtra("thread_id", 0);
            mListAdapter = new CaltelixPluginThreadListAdapter(this, getQueryCursor(mThreadSummaryId));
            mListAdapter.setCheckChangeListener(this);
            mListAdapter.setDeleteModeChangeListener(this);
            mMsgListView.setAdapter(mListAdapter);
            mMsgListView.setItemsCanFocus(false);
            mMsgListView.setVisibility(View.VISIBLE);
            mMsgListView.setOnCreateContextMenuListener(mMsgListMenuCreateListener);
            mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cursor cursor = mListAdapter.getCursor();

                    // Reads the mime_type column at the row the adapter cursor currently points
                    // at.
                    String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

                    if ("com.caltelix.msg.item/chat".equals(mimeType)) {
                    }
                }
            });
            if (MessageUtils.isBubbleView(this)) {
                // With the divider drawable removed in initResourceRefs, the divider height acts
                // as a 5 dp gap between bubbles.
                mMsgListView.setDividerHeight(CommonLib.getPixByDip(5));
            }
        }
    }

    /**
     * Returns every column for one thread in date order; for thread id 42 the selection is
     * "thread_id=42", built into the string with no selection arguments.
     */
    public Cursor getQueryCursor(long threadId) {
        Cursor cursor = SqliteWrapper.query(this, CaltelixMsg.CONTENT_URI, null, "thread_id="
                + threadId, null, "date");
        return cursor;
    }

    private void initActivityState(Bundle bundle, Intent intent) {
        // A saved state restores only the three flags; mConversation is loaded from the intent's
        // thread_id in both cases, since setTitleView relies on it.
        if (bundle != null) {

            mExitOnSent = bundle.getBoolean("exit_on_sent", false);
            mExitToTopOnCancel = bundle.getBoolean("exit_to_top", false);
            mIsFromPopupWindow = bundle.getBoolean("is_from_popup", false);
        } else {
            mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);
            mExitToTopOnCancel = intent.getBooleanExtra("exit_to_top", false);
            mIsFromPopupWindow = intent.getBooleanExtra("is_from_popup", false);
        }

        // If we have been passed a thread_id, use that to find our
        // conversation.
        long threadId = intent.getLongExtra("thread_id", 0);
        // Uses the same "thread_id" extra as initMessageList, default 0, with the application
        // context.
        mConversation = Conversation.get(getApplicationContext(), threadId);

    }

    private void initFocus() {
        if (!mIsKeyboardOpen) {
        }
    }

    /**
     * Needs the conversation to have at least one recipient; the first recipient's name becomes
     * the title, beside an avatar built from the whole list.
     */
    private void setTitleView() {
        ContactList cl = mConversation.getRecipients();
        mAddressFrom = cl.get(0).getName();
        ImageView avatarView = MessageUtils.getAvatarView(this, cl);
        setTitle(mAddressFrom);
        setLeftTitleView(avatarView);
    }

    /**
     * Core may call this off the main thread, so handling is moved onto the UI thread.
     */
    @Override
    public final void onEvent(final Event evt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        // The showtab button toggles the tab host based on mIsTabHostShow.
        if (arg0.getId() == R.id.showtab) {
            notifyBottomPanelChange(mIsTabHostShow ? BOTTM_PANEL_TABHOST_EXIT : BOTTM_PANEL_TABHOST_ADD);
        }
    }

    // Bottom panel state changes passed to notifyBottomPanelChange()
    private static final int BOTTM_PANEL_IM_ADD = 1;
    /**
     * Each value is one bottom panel transition; notifyBottomPanelChange decides what it does to
     * the tab host, keyboard and top panel.
     */
    private static final int BOTTM_PANEL_TABHOST_ADD = 2;
    private static final int BOTTM_PANEL_IM_EXIT = 3;
    private static final int BOTTM_PANEL_TABHOST_EXIT = 4;

    /**
     * A shrinking height is read as the input method opening; for example 1200 to 700 gives
     * BOTTM_PANEL_IM_ADD, and 700 to 1200, or an unchanged height, gives BOTTM_PANEL_IM_EXIT.
     */
    ResizeFrameLayout.OnResizeListener resizeListener = new ResizeFrameLayout.OnResizeListener() {

        @Override
        public void OnResize(int w, final int h, int oldw, final int oldh) {
            mAttachmentEditorHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIgnoreLandResize) {
                        mIgnoreLandResize = false;
                    } else {
                        mIsInputMethodShow = (h < oldh) ? true : false;
                        Log.d(LOG_TAG, "OnResize:" + mIsInputMethodShow);
                        if (mIsInputMethodShow) {
                            notifyBottomPanelChange(BOTTM_PANEL_IM_ADD);
                        } else {
                            notifyBottomPanelChange(BOTTM_PANEL_IM_EXIT);
                        }
                    }
                }

            });
        }
    };

    @Override
    public boolean onEditorAction(TextView arg0, int arg1, KeyEvent keyEvent) {
        // Enter (or the keyboard's send) keeps the text as an unsent message to the assistant,
        // which XmppClientService then sends; the key's release is swallowed.
        if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Trimmed text that ends up empty, such as only spaces, is not saved, and the editor keeps
        // it.
        String text = arg0.getText().toString().trim();
        if (text.length() > 0) {
            CaltelixMsg.saveMsg(this, "com.caltelix.msg.item/chat", 0, text);
            arg0.setText("");
            XmppClientService.startSendMrBeanMsg(this);
        }
        return true;
    }

    @Override
    public void startNicknamePicker() {
    }

    /**
     * The header title is text_body at the row the adapter cursor currently points at; all four
     * items share one click listener.
     */
    private final View.OnCreateContextMenuListener mMsgListMenuCreateListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            addPositionBasedMenuItems(menu, v, menuInfo);
            MsgListMenuClickListener listener = new MsgListMenuClickListener();
            Cursor cursor = mListAdapter.getCursor();
            String body = cursor.getString(cursor.getColumnIndex("text_body"));
            menu.setHeaderTitle(body);
            menu.add(Menu.NONE, MENU_DELETE_MESSAGE, Menu.NONE, R.string.delete_message)
                    .setOnMenuItemClickListener(listener);
            menu.add(Menu.NONE, MENU_SHARE_MESSAGE, Menu.NONE, R.string.share_message)
                    .setOnMenuItemClickListener(listener);
            menu.add(Menu.NONE, MENU_COPY_MESSAGE_TEXT, Menu.NONE, R.string.copy_message_text)
                    .setOnMenuItemClickListener(listener);
            menu.add(Menu.NONE, MENU_ADD_TO_PLAN, Menu.NONE, R.string.add_to_plan)
                    .setOnMenuItemClickListener(listener);
        }
    };

    /**
     * Turns the list position into a cursor row by subtracting the header count, so with one
     * header a press at position 3 reads cursor row 2, and then checks the cursor before acting.
     */
    private final class MsgListMenuClickListener implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            mListAdapter.getCursor().moveToPosition(info.position - mMsgListView.getHeaderViewsCount());
            if (isCursorValid()) {
                Cursor cursor = mListAdapter.getCursor();
                String body = cursor.getString(cursor.getColumnIndex("text_body"));
                String _id = cursor.getString(cursor.getColumnIndex("_id"));
                // An empty body leaves every action unhandled, delete included.
                if (!TextUtils.isEmpty(body)) {
                    switch (item.getItemId()) {
                        case MENU_COPY_MESSAGE_TEXT:
                            MessageUtils.copyToClipboard(CaltelixPluginThreadActivity.this, body);
                            Toast.makeText(CaltelixPluginThreadActivity.this,
                                    getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
                            handled = true;
                            break;
                        case MENU_DELETE_MESSAGE:
                            mListAdapter.confirmDelMsgDialog(CaltelixPluginThreadActivity.this, _id);
                            handled = true;
                            break;
                        case MENU_SHARE_MESSAGE:
                            MessageUtils.shareTextMessage(CaltelixPluginThreadActivity.this, body);
                            handled = true;
                            break;
                        case MENU_ADD_TO_PLAN:
                            MessageUtils.addToPlan(CaltelixPluginThreadActivity.this, body);
                            handled = true;
                            break;

                        default:
                            break;
                    }
                }
            }
            return handled;
        }
    }

    /**
     * The footer, select and delete controls all start hidden; onChanged shows the footer and
     * delete button once something is selected.
     */
    private void initMultiDeleteView() {
        mFooterLayout = findViewById(R.id.delete_footer_layout);
        mFooterLayout.setVisibility(View.GONE);
        mSelectButton = (Button) findViewById(R.id.select);
        mSelectButton.setVisibility(View.GONE);
        mDeleteButton = (Button) findViewById(R.id.delete);
        mDeleteButton.setVisibility(View.GONE);
        mDeleteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete does nothing until at least one row is selected.
                if (mListAdapter.hasSelected()) {
                    mListAdapter.wantToDeleteSelected();
                }
            }
        });
    }

    @Override
    public void onChanged(Hashtable<String, Boolean> checkedItems) {
        if (mListAdapter.hasSelected()) {
            mFooterLayout.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mFooterLayout.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChanged(boolean isDeleteMode) {
        if (!isDeleteMode) {
            mFooterLayout.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returning false from onScale keeps the detector accumulating movement, so at the end the
     * scale factor is measured from the gesture's start.
     */
    private class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // nothing to do
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // nothing to do
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Any factor above 1 grows the text by 2; 1 or less shrinks it by 2, so a factor of
            // 1.3 gives +2 and 0.8 gives -2.
            if (detector.getScaleFactor() > 1.0f) {
                // magnification
                scaleView(2);
            } else {
                scaleView(-2);
            }

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touches inside the message list feed the detector; every event still goes on to
        // normal dispatch.
        if (mScaleDetector != null && CommonLib.isInRectArea(ev, mMsgListView)) {
            mScaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(LOG_TAG, "dispatchKeyEvent() keyCode:" + event.getKeyCode() + " action:"
                + event.getAction());
        // The menu key is consumed in delete mode, so the TabMenu cannot open then.
        if (KeyEvent.KEYCODE_MENU == event.getKeyCode() && mListAdapter.getDeleteMode()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    View.OnClickListener mTextEditorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports BOTTM_PANEL_IM_EXIT, which changes the top panel in notifyBottomPanelChange
            // only when mIsTabHostShow is false.
            if (mTabHost != null && mTabHost.getVisibility() == View.VISIBLE) {
                notifyBottomPanelChange(BOTTM_PANEL_IM_EXIT);
            }
        }
    };

    View.OnClickListener mSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferenceMrBeanDisturbSetting.launchActivity(CaltelixPluginThreadActivity.this);
        }
    };

    /**
     * Attached to the zoom dialog's zoom-out button; it shrinks the text by the same step as a
     * pinch.
     */
    View.OnClickListener mMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scaleView(-2);
        }
    };

    View.OnClickListener mPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scaleView(2);
        }
    };

    /**
     * The adapter keeps the sizes statically and applies the step to the given adapter.
     */
    private void scaleView(int factor) {
        CaltelixPluginThreadListAdapter.addTextSize(factor, mListAdapter);
    }

    /**
     * The dismiss listener is set on every show, so text sizes are saved each time the dialog
     * closes.
     */
    private void showScaleDialog() {
        if (mScaleDialog == null) {
            ZoomControls scaleView = new ZoomControls(this);
            scaleView
                    .setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scaleView.setGravity(Gravity.CENTER);
            scaleView.setOnZoomInClickListener(mPlusListener);
            scaleView.setOnZoomOutClickListener(mMinusListener);
            AlertDialog.Builder dialogBuidler = new AlertDialog.Builder(this);
            dialogBuidler.setView(scaleView);
            mScaleDialog = dialogBuidler.create();
        }
        mScaleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                setCoverCustomFile();
            }
        });
        mScaleDialog.show();
    }

    /**
     * set font size to the customfile
     */
    private void setCoverCustomFile() {
        CustomConfig config;
        float leftBodyTextSize = CaltelixPluginThreadListAdapter.getLeftBodyTextSize();
        float rightBodyTextSize = CaltelixPluginThreadListAdapter.getRightBodyTextSize();
        float dateTextSize = CaltelixPluginThreadListAdapter.getDateTextSize();
        if (CustomUIManager.getCurrentConfigFile(2) != null) {
            CustomUIManager.getBubbleListInstance().setConfigData(
                    "bubble_list_view_received_subject_font_size", "" + leftBodyTextSize);
            CustomUIManager.getBubbleListInstance().setConfigData(
                    "bubble_list_view_sent_subject_font_size", "" + rightBodyTextSize);
            CustomUIManager.getBubbleListInstance().setConfigData("bubble_list_view_date_font_size",
                    "" + dateTextSize);
            CustomUIManager.getBubbleListInstance().save(this);
        } else {
            config = new CustomConfig();
            config.mLeftSubjectFontSetting.setFontSize((int) leftBodyTextSize);
            config.mRightSubjectFontSetting.setFontSize((int) rightBodyTextSize);
            config.mDateFontSetting.setFontSize((int) dateTextSize);
            MessageUtils.showSaveConfigDialog(this, 2, config);
        }
    }

    /**
     * The top panel shows only when neither the keyboard nor the tab host owns the bottom: opening
     * either hides it, opening the tab host also hides a shown keyboard, and closing one restores
     * it only if the other is not showing.
     */
    private void notifyBottomPanelChange(int showWhat) {
        Log.d(LOG_TAG, "showWhat:" + showWhat);
        Log.d(LOG_TAG, "mIsInputMethodShow:" + mIsInputMethodShow);
        Log.d(LOG_TAG, "mIsTabHostShow:" + mIsTabHostShow);
        switch (showWhat) {
            case BOTTM_PANEL_IM_ADD:
                if (mIsTabHostShow) {
                    setTabHostVisibility(false);
                }
                setTopPanelVisibility(BOTTM_PANEL_IM_ADD);
                break;
            case BOTTM_PANEL_TABHOST_ADD:
                setTabHostVisibility(true);
                setTopPanelVisibility(BOTTM_PANEL_TABHOST_ADD);
                if (mIsInputMethodShow) {
                    View currentFocusView = getCurrentFocus();
                    if (currentFocusView != null) {
                        CommonLib.hideInputKeyBoard(currentFocusView);
                    }
                }
                break;
            case BOTTM_PANEL_IM_EXIT:
                if (!mIsTabHostShow) {
                    setTopPanelVisibility(BOTTM_PANEL_IM_EXIT);
                }
                break;
            case BOTTM_PANEL_TABHOST_EXIT:
                setTabHostVisibility(false);
                if (!mIsInputMethodShow) {
                    setTopPanelVisibility(BOTTM_PANEL_TABHOST_EXIT);
                }
                break;
        }

    }

    /**
     * A shown top panel gets 30 dp of top padding on list_layout and a hidden one gets none; any
     * value other than the four constants hides it.
     */
    private void setTopPanelVisibility(int value) {
        boolean showTopPanel = false;
        switch (value) {
            case BOTTM_PANEL_TABHOST_ADD:
            case BOTTM_PANEL_IM_ADD:
                showTopPanel = false;
                break;
            case BOTTM_PANEL_IM_EXIT:
            case BOTTM_PANEL_TABHOST_EXIT:
                showTopPanel = true;
                break;
        }
        setTitlePanelVisibility(showTopPanel ? View.VISIBLE : View.GONE);
        View root = findViewById(R.id.list_layout);
        ((ViewGroup) root).setPadding(0, showTopPanel ? CommonLib.getPixByDip(30) : 0, 0, 0);
    }
}
