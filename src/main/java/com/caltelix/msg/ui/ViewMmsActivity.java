/*
 * Shows one MMS message as a single scrolling page instead of a timed slideshow. onCreate resolves
 * the message URI, loads its PDU body and SMIL document, and buildSlideView then chains runnables
 * on mHandler that inflate a part view per SMIL par and fill its text, image, video or audio slot
 * through addMediaElementToPartView. queryMms reads subject, addresses and flags from the message
 * row; bindHeadView uses them to send a read report and mark the message read. Text size is shared
 * state: pinch gestures and the zoom buttons change mCurrentContentTextSize through
 * drawNewSizeText, and Back saves a button-made change to the custom config.
 */
package com.caltelix.msg.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Addr;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.caltelix.google.android.mms.ContentType;
import com.caltelix.google.android.mms.MmsException;
import com.caltelix.google.android.mms.pdu.EncodedStringValue;
import com.caltelix.google.android.mms.pdu.PduBody;
import com.caltelix.google.android.mms.pdu.PduHeaders;
import com.caltelix.google.android.mms.pdu.PduPart;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.google.android.mms.util.PduCache;
import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomConfig;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.model.SmilHelper;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.util.GifDecoder;
import com.caltelix.msg.widget.TabMenu;
import com.caltelix.msg.widget.TabMenu.OnMenuItemClickListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;

/**
 * Mms static Mms Show Activity
 *
 */
public class ViewMmsActivity extends BaseThemeActivity implements OnClickListener {

    private static final String TAG = "StaticshowActivity";

    private Uri mMessageUri = null;
    private SMILDocument mSmilDocument = null;
    private PduBody mPduBody = null;

    private LayoutInflater mInflater = null;
    private ViewGroup mRootView = null;

    /**
     * Bounds for the pinch scale factor mMTScreenshotScale; onScale clamps it to this 0.5 to 2.0
     * range before drawing.
     */
    private float mMaxZoomScale = 2.0f;
    private float mMinZoomScale = 0.5f;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Pixel size of the text view as styled; each text part sets it, so the last text part built
     * supplies the starting size.
     */
    float mInitContentTextSize;
    /**
     * Pixel size applied to every text slot by drawNewSizeText, and the value written to config
     * when Back saves a zoom change.
     */
    float mCurrentContentTextSize; //set when on scale
    float oldscale = 0 ;

    /**
     * Set to 2 when a pinch begins and back to 1 when it ends.
     */
    int mTouchMode = 1;
    // 1:AUTO mod ,
    // 2 : SCALE mod

    private boolean mBottomText = true;

    /**
     * GIF animation state; the frame runnable checks runGif on every tick, so clearing it ends the
     * loop even if a tick is already queued.
     */
    private Handler mGifHandler = null;
    private Runnable mGifRunnable = null;
    private boolean runGif = false;

    /**
     * Next SMIL body child the part runnable will render; it advances one sibling per run.
     */
    private Node mPartNode = null;
    /**
     * Count of SMIL body children; drawNewSizeText walks this many children of mRootView.
     */
    private int mBodyCount = 0;

    private ScrollView mScrollView = null;

    private GestureDetector mScrollViewGestureDetector;

    /**
     * Set only by the zoom buttons, not by a pinch, and read on Back to decide whether the size
     * must be saved.
     */
    private boolean mIsZoomChanged = false;

    private float mScaleWidth = 1;
    private float mScaleHeight = 1;
    /**
     * Number of SMIL layout regions, counted in onCreate.
     */
    private int mRegionsNum;

    /**
     * Main-thread handler shared by the zoom-control hide timer, the part-building chain and the
     * mark-as-read delay.
     */
    private Handler mHandler = new Handler();
    /**
     * Hides the zoom controls; posted 1.5 s after creation and re-posted by showScaleView, so the
     * controls vanish after that much idle time.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mZoomControls.hide();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.static_view);

        // The scale detector exists only where scale gestures are supported; dispatchTouchEvent
        // checks it for null.
        if (CommonLib.isSupportScaleGesture(this)) {
            mScaleDetector = new ScaleGestureDetector(this, new ScaleDetectorListener());
        }

        findWidget();

        Intent intent = getIntent();
        if (intent != null) {
            Log.d(TAG, "Receive intent: \n" + intent.toString());
            mMessageUri = intent.getData();
            if (mMessageUri == null) {
                long id = intent.getLongExtra("message_id", 0);
                if (id > 0) {
                    mMessageUri = ContentUris.withAppendedId(Mms.CONTENT_URI, id);
                }
            }

            if (mMessageUri == null) {
                Log.e(TAG, "Receive NULL mMessageUri!");
                this.finish();
            } else {
                try {
                    // Drops any cached PDU for this URI first, so the body is read again from the
                    // provider.
                    PduCache.getInstance().purge(mMessageUri);
                    mPduBody = MessageUtils.getPduBody(this, mMessageUri);
                } catch (MmsException e) {
                    Log.e(TAG, "Fail to create SMILDocument." + e);
                    this.finish();
                }

                if (mPduBody != null) {
                    // Builds the SMIL document from the body; buildSlideView relies on it being
                    // set.
                    mSmilDocument = SmilHelper.getDocument(mPduBody);
                    SMILLayoutElement sle = mSmilDocument.getLayout();
                    NodeList nlRegions = sle.getRegions();
                    mRegionsNum = nlRegions.getLength();
                    buildSlideView();
                } else {
                    Log.e(TAG, "Fail to get PDU body from " + mMessageUri.toString());
                    this.finish();
                }

                // Header fields and read handling happen only when the message row exists.
                if (this.queryMms()) {
                    bindHeadView();
                }

                mHandler.postDelayed(mHideRunnable, 1500);

                // The tab menu layout depends on whether the pro key is installed.
                if(MmsApp.IS_PRO_KEY_INSTALLED) {
                    mTabMenu = new TabMenu(this, R.menu.tabmenu_one_mms_pro);
                } else {
                    mTabMenu = new TabMenu(this, R.menu.tabmenu_one_mms);
                }
                // Tab menu clicks are routed to the int overload of onOptionsItemSelected.
                mTabMenu.setOnMenuItemClickListener(new OnMenuItemClickListener(){
                    @Override
                    public void onMenuItemClick(int itemId) {
                        onOptionsItemSelected(itemId);
                    }});
                ThemeManager.applyCustomUIViewBg(mContentView, 3);
            }
        } else {
            Log.d(TAG, "Receive NULL intent!");
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
       // Adds one item so the options panel is not empty and the menu key reaches onMenuOpened.
       menu.add("menu");
       return super.onCreateOptionsMenu(menu);
   }
    private TabMenu mTabMenu;
    /**
     * Toggles the custom tab menu at the bottom of the window; returning false keeps the system
     * options panel from opening.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(mTabMenu != null) {
            if(mTabMenu.isShowing()) {
                mTabMenu.dismiss();
            } else {
                mTabMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        }
        return false;
    }

    /**
     * Looks up the views and wires the zoom buttons; it must run before buildSlideView, which adds
     * part views to mRootView.
     */
    private void findWidget() {
        mRootView = (ViewGroup) findViewById(R.id.static_view);
        mStaticViewLayout = (StaticViewLinearLayout) findViewById(R.id.static_view_layout);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mScrollView = (ScrollView) findViewById(R.id.scroll_static_view);
        mScrollViewGestureDetector = new GestureDetector(this, mScrollViewGestureListener);
        mZoomControls = (ZoomControls) findViewById(R.id.zc_scale);
        mZoomControls.setOnZoomInClickListener(mPlusListener);
        mZoomControls.setOnZoomOutClickListener(mMinusListener);
    }

    /**
     * Re-reads the message row when the activity returns to the foreground, so read state and
     * header fields stay current.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        freshHeadView();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling mInflater also ends a part-building chain still queued on mHandler, because the
        // part runnable does nothing once it is null.
        this.mMessageUri = null;
        this.mSmilDocument = null;
        this.mPduBody = null;
        this.mInflater = null;
        this.mRootView = null;
        // Stops any running GIF animation loop.
        resetGifImage();

        System.gc();
    }

    /**
     * Touches inside the scroll view go to the tap detector, and touches inside the allowed area
     * go to the scale detector. The event is then always passed on to normal dispatch, so
     * scrolling and clicks keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        Log.d(TAG, "onTouchEvent action:" + action);
        Log.d(TAG, "isInRectArea:" + CommonLib.isInRectArea(ev, mScrollView));
        if (CommonLib.isInRectArea(ev, mScrollView)) {
            mScrollViewGestureDetector.onTouchEvent(ev);
        }
        if (mScaleDetector != null && CommonLib.isInAllowedRecArea(ev, mScrollView)) {
            mScaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Removing the pending hide first means every tap restarts the full 1.5 s timer instead of
     * stacking timers.
     */
    private void showScaleView() {
        mZoomControls.show();
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, 1500);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return super.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * The call key dials only when the message has exactly one non-email address, e.g. "111;222"
     * splits into two and no call is placed. Back is consumed only when a zoom change needs the
     * save dialog; otherwise it reaches super as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                if (mAddress == null) {
                    Log.d(TAG, "mAddress is null");
                    break;
                }
                // Addresses are joined with ";" in queryMms; both ";" and "," are treated as
                // separators here.
                String[] address = mAddress.replace(";", ",").split(",");
                if (address == null || address.length > 1) {
                    Log.e(TAG, "address is null or has multiple addresses");
                    break;
                }
                if (Mms.isEmailAddress(address[0])) {
                    Log.e(TAG, "address is email address");
                    break;
                }
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + address[0])));
                return true;
            case KeyEvent.KEYCODE_BACK:
                if(mIsZoomChanged){
                    if(saveCustomConfigForZoom()){
                        return value; //show dialog ,do not return
                    }
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when a dialog was shown and Back must be consumed. With an existing config file
     * the size is written as a float string, e.g. 24.0 becomes "24.0", and saved directly.
     * Otherwise a new config takes the size cast to int, e.g. 24.7 becomes 24, and the save dialog
     * opens.
     */
    private boolean saveCustomConfigForZoom(){
        boolean needPopupDialog = false;
        float messageTextSize = mCurrentContentTextSize;
        File currentFile = CustomUIManager.getCurrentConfigFile(3);
        if(currentFile != null){
            CustomUIManager.getMessageInstance().setConfigData("message_body_font_size", ""+messageTextSize);
            CustomUIManager.getMessageInstance().save(this);
        } else {
            CustomConfig config = new CustomConfig();
            config.mMessageFontSetting.setFontSize((int)messageTextSize);
            MessageUtils.showSaveConfigDialog(this, 3,config);
            needPopupDialog = true;
        }
        return needPopupDialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Maps tab menu ids to message actions and returns false for any unknown id. The slideshow
     * action rebuilds the URI from mMessageId, which queryMms sets.
     */
    public boolean onOptionsItemSelected(int item) {
        boolean flag = true;
        switch (item) {
            case R.id.menu_forward_message: {
                MessageUtils.forwardMms(this, mPduBody, mSubject);
                break;
            }
            case R.id.menu_delete: {
                MessageUtils.confirmDelMsgDialog(this, mMessageUri, mLocked);
            } break;
            case R.id.menu_reply:
                MessageUtils.replyMessage(this, mAddress);
                break;
            case R.id.menu_view_slideshow:
                MessageUtils.viewMmsMessageAttachment(this,
                        ContentUris.withAppendedId(Mms.CONTENT_URI, mMessageId),
                        null);
                break;
            case R.id.menu_move: {
                MessageUtils.showMoveToFolderDialog(this, mMessageUri);
                } break;
            default:
                flag = false;
        }
        return flag;
    }

    public void onClick(View v) {
        Log.d(TAG, "onClick()");
    }

    /**
     * Finds which of the Image and Text regions has the smallest top. If Text is topmost, text
     * parts go into the top slot. For example, Image at top 0 and Text at top 120 leave
     * mBottomText true, so text goes below the image. With neither region present, the default
     * "Image" also keeps text at the bottom.
     */
    private void buildSlideView() {

        // find the topmost Image or Text region
        SMILLayoutElement sle = this.mSmilDocument.getLayout();
        NodeList nlRegions = sle.getRegions();
        int iRegions = nlRegions.getLength();

        int smallTop = Integer.MAX_VALUE;

        String bottomType = "Image";
        for (int i = 0; i < iRegions; i++) {
            SMILRegionElement smilRegionElement = (SMILRegionElement) nlRegions.item(i);
            String reName = smilRegionElement.getId();
            int top = smilRegionElement.getTop();
            if (top < smallTop && (reName.equals("Image") || reName.equals("Text"))) {
                smallTop = top;
                bottomType = reName;
            }
        }

        if (bottomType.equals("Text")) {
            mBottomText = false;
        }

        // mBodyCount is recorded before any views are built, so drawNewSizeText knows how many
        // part views to expect.
        NodeList bodyNode = this.mSmilDocument.getBody().getChildNodes();
        mBodyCount = bodyNode.getLength();
        if (bodyNode.getLength() > 0) {
            mPartNode = bodyNode.item(0);

            // Builds one part view per run, then re-posts itself 50 ms later for the next sibling,
            // so the UI thread is freed between parts. The chain stops at the last sibling, or at
            // the first child that is not a par element.
            Runnable partRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mInflater != null) {
                        ViewGroup partView = (ViewGroup) mInflater.inflate(
                                R.layout.static_view_part, mRootView, false);
                        // Part views are appended in body order; drawNewSizeText reads them back
                        // by child index.
                        mRootView.addView(partView);

                        if (mPartNode instanceof SMILParElement) {
                            SMILParElement par = (SMILParElement) mPartNode;
                            NodeList children = par.getChildNodes();
                            int numChildren = children.getLength();
                            for (int j = 0; j < numChildren; j++) {
                                if (children.item(j) instanceof SMILMediaElement) {
                                    SMILMediaElement sme = (SMILMediaElement) children.item(j);
                                    addMediaElementToPartView(partView, sme);
                                }
                            }
                            mScrollView.postInvalidate();
                            mPartNode = mPartNode.getNextSibling();
                            if (mPartNode != null) {
                                mHandler.postDelayed(this, 50);
                            }
                        }
                    }
                }
            };
            mHandler.post(partRunnable);
        }
    }

    /**
     * Re-runs queryMms and, if the row exists, the read handling in bindHeadView; the result tells
     * whether the row was found.
     */
    private boolean freshHeadView() {
        boolean result;
        if (queryMms()) {
            bindHeadView();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Header fields filled by queryMms and used by the menu actions and the call key.
     */
    private String mSubject;
    private int mMessageType;
    private String mAddress;
    private int mDeliveryReportStatus;
    private int mMessageBox;
    private boolean mRead;
    private boolean mLocked;
    private long mMessageId;
    private long mSize;
    private long mDate;
    private int mStatus;
    private boolean mReadReport;
    private Cursor mCursor;

    /**
     * Returns true only when the message row exists. Reads the subject, decoding it with its
     * charset when that is positive. Reads the ids and flags, then collects addresses of type TO
     * for a sent request and FROM otherwise, joined with ";". For example, address rows "111" and
     * "222" give "111;222".
     */
    private boolean queryMms() {
        boolean result = false;
        mCursor = this.managedQuery(mMessageUri, null, null, null, null);
        if (mCursor != null) {
            // With no first row the cursor is closed and the method returns false, leaving earlier
            // field values in place.
            if (!mCursor.moveToFirst()) {
                mCursor.close();
            } else {
                String subject = mCursor.getString(mCursor.getColumnIndex(Mms.SUBJECT));
                int charset = mCursor.getInt(mCursor.getColumnIndex(Mms.SUBJECT_CHARSET));
                if (charset > 0 && subject != null) {
                    mSubject = new EncodedStringValue(charset, PduPersister.getBytes(subject))
                            .getString();
                } else {
                    mSubject = subject;
                }

                // An empty or missing subject is replaced by the localized no-subject string.
                if (TextUtils.isEmpty(mSubject)) {
                    mSubject = getString(R.string.no_subject);
                }
                mMessageId = mCursor.getLong(mCursor.getColumnIndexOrThrow(Mms._ID));
                mSize = mCursor.getLong(mCursor.getColumnIndexOrThrow(Mms.MESSAGE_SIZE));
                mMessageType = mCursor.getInt(mCursor.getColumnIndexOrThrow(Mms.MESSAGE_TYPE));
                mMessageBox = mCursor.getInt(mCursor.getColumnIndexOrThrow(Mms.MESSAGE_BOX));
                mDate = mCursor.getLong(mCursor.getColumnIndexOrThrow(Mms.DATE));
                mStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow(Mms.STATUS));
                mRead = mCursor.getInt(mCursor.getColumnIndexOrThrow(Mms.READ)) == 1;
                mLocked = mCursor.getInt(mCursor.getColumnIndex(Mms.LOCKED)) == 1;
                int addressType = (mMessageType == PduHeaders.MESSAGE_TYPE_SEND_REQ ? PduHeaders.TO
                        : PduHeaders.FROM);
                Cursor addressCursor = SqliteWrapper.query(this, Uri.parse(mMessageUri.toString()
                        + "/addr"), null, "type=" + addressType, null, null);
                // Reset before the loop so a refresh never appends to the old address list.
                if (addressCursor != null) {
                    mAddress = null;
                    while (addressCursor.moveToNext()) {
                        if (mAddress != null) {
                            mAddress += ";";
                            mAddress += addressCursor.getString(addressCursor
                                    .getColumnIndexOrThrow(Addr.ADDRESS));
                        } else {
                            mAddress = addressCursor.getString(addressCursor
                                    .getColumnIndexOrThrow(Addr.ADDRESS));
                        }
                    }
                    addressCursor.close();
                }

                /**
                 * Get and parse delivery report
                 */
                int d_rpt = mCursor.getInt(mCursor.getColumnIndexOrThrow(Mms.DELIVERY_REPORT));
                // A delivery report is kept only for messages outside the inbox with a positive
                // value; anything else becomes VALUE_NO.
                if (d_rpt > 0 && mMessageBox != Mms.MESSAGE_BOX_INBOX) {
                    mDeliveryReportStatus = d_rpt;
                } else {
                    Log.e(TAG, "Value for delivery report was null.");
                    mDeliveryReportStatus = PduHeaders.VALUE_NO;
                }

                /**
                 * Get and parse read report
                 */
                int rr = mCursor.getInt(mCursor.getColumnIndexOrThrow(Mms.READ_REPORT));
                // rr empty means no read report requested
                if (rr > 0 && getString(R.string.messagelist_sender_self).equals(mAddress)) {
                    // A read report counts only when the address equals the self label string and
                    // the stored value is VALUE_YES.
                    try {
                        mReadReport = (rr == PduHeaders.VALUE_YES);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Value for read report was invalid.");
                        mReadReport = false;
                    }
                } else {
                    // No read reports for incoming messages.
                    mReadReport = false;
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends a read report and marks the message as read if it is unread.
     */
    private void bindHeadView() {
        // Runs only for unread messages. The read report is sent at once, while marking the row
        // read and refreshing notifications waits 500 ms on mHandler.
        if (!mRead) {
            MessageUtils.handleReadReport(this, mMessageUri,
                    PduHeaders.READ_STATUS_READ, null);

            // update read state to readed.
            Runnable runMarkAsRead = new Runnable() {
                @Override
                public void run() {
                    MessageUtils.markMmsAsReaded(ViewMmsActivity.this, mMessageUri);
                    // Update state in NotificationManager for MMS.
                    MessagingNotification.blockingUpdateAllNotifications(ViewMmsActivity.this);
                }
            };
            mHandler.postDelayed(runMarkAsRead, 500);
        }
    }

    private StaticViewLinearLayout mStaticViewLayout;
    private ZoomControls mZoomControls;

    /**
     * During a pinch the layout draws a scaled screenshot instead of re-laying out text. upSize
     * gathers plus or minus 2 for each drawn step, and onScaleEnd applies the total once through
     * drawNewSizeText.
     */
    private class ScaleDetectorListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        int upSize = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The saved screenshot is what drawPicture scales; the scale restarts at 1.0 for each
            // gesture.
            mStaticViewLayout.MTSaveCurrentScreenshot();
            mMTScreenshotScale = 1.0f;
            mTouchMode = 2;
            mStaticViewLayout.setInScale(true);
            upSize = 0;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Removes the screenshot background and leaves scale mode before real text resizing,
            // so the new size is drawn normally.
            mStaticViewLayout.postInvalidate();
            mStaticViewLayout.setBackgroundDrawable(null);
            mStaticViewLayout.setInScale(false);
            drawNewSizeText(upSize);
            mTouchMode = 1;
            mMTScreenshotScale = 0;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor accumulates across events and is rounded to two decimals, e.g. 1.0 times
            // 1.0734 gives 1.07, then clamped to 0.5 to 2.0.
            mMTScreenshotScale *= detector.getScaleFactor();
            mMTScreenshotScale = (float) ((Math.round(mMTScreenshotScale * 100)) / 100.0);

            if (mMTScreenshotScale < mMinZoomScale) {
                mMTScreenshotScale = Math.max(mMTScreenshotScale, mMinZoomScale);
            } else if (mMTScreenshotScale > mMaxZoomScale) {
                mMTScreenshotScale = Math.min(mMTScreenshotScale, mMaxZoomScale);
            }

            boolean needDraw = true;
            // Steps whose projected size would pass 60 px or drop below 4 px are not drawn and do
            // not change upSize. For example, 40 px at scale 1.6 projects to 64, so that step is
            // skipped.
            if (mCurrentContentTextSize * mMTScreenshotScale - 60 > 0 ||
                    4 - mCurrentContentTextSize * mMTScreenshotScale > 0) {
                needDraw = false;
            }

            if (needDraw) {
                mStaticViewLayout.drawPicture(mMTScreenshotScale);
                upSize += detector.getScaleFactor() > 1 ? 2 : -2;
            }

            return true;
        }

    }

    /**
     * Shrinks text by 2 px, shows the zoom controls and marks the size for saving on Back.
     */
    View.OnClickListener mMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawNewSizeText(-2);
            showScaleView();
            mIsZoomChanged = true;
        }
    };

    // 放大
    View.OnClickListener mPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawNewSizeText(2);
            showScaleView();
            mIsZoomChanged = true;
        }
    };

    /**
     * Resolves the SMIL src to a PDU part and fills the matching slot in partView. A "cid:" src is
     * tried as "<id>" and then as the bare id, e.g. "cid:img1" tries "<img1>" then "img1". Any
     * other src is tried by name, file name, content location, "<src>" as content id, and finally
     * lowercased content location. A missing part or content type adds nothing.
     */
    private void addMediaElementToPartView(ViewGroup partView, SMILMediaElement sme) {
        String tagName = sme.getTagName();
        String src = sme.getSrc();
        PduPart part = null;
        Uri uri = null;
        String contentType = null;
        if (src != null) {
            if (src.startsWith("cid:")) {
                part = mPduBody.getPartByContentId("<" + src.substring("cid:".length()) + ">");
                if (part == null) {
                    part = mPduBody.getPartByContentId(src.substring("cid:".length()));
                }
            } else {
                part = mPduBody.getPartByName(src);
                if (part == null) {
                    part = mPduBody.getPartByFileName(src);
                }
                if (part == null) {
                    part = mPduBody.getPartByContentLocation(src);
                }
                if (part == null) {
                    part = mPduBody.getPartByContentId("<" + src + ">");
                }
                if (part == null) {
                    part = mPduBody.getPartByContentLocation(src.toLowerCase());
                }
            }
        }

        if (part != null) {
            byte[] contentTypeBytes = part.getContentType();
            if (contentTypeBytes == null) {
                Log.w(TAG, "Content Type is NULL.");
                return;
            }
            contentType = new String(contentTypeBytes);

            uri = part.getDataUri();

            // Only text/plain is shown. It is decoded with the part charset, stripped of carriage
            // returns and trimmed, then placed in the top or bottom slot chosen in buildSlideView.
            if ("text".equals(tagName)) {
                if (ContentType.TEXT_PLAIN.equals(contentType)) {
                    byte[] data = part.getData();
                    int charset = part.getCharset();
                    String text = new EncodedStringValue(charset, data).getString();

                    text = text.replaceAll("\r", "").trim();
                    TextView tv;
                    if (mBottomText) {
                        tv = (TextView) partView.findViewById(R.id.static_view_text_part_bottom);
                    } else {
                        tv = (TextView) partView.findViewById(R.id.static_view_text_part_top);
                    }

                    tv.setText(MessageUtils.getSmileText(text));
                    tv.setVisibility(View.VISIBLE);
                    tv.setClickable(false);
                    tv.setFocusable(false);
                    ThemeManager.applyCustomMessageText(tv);
                    // Each text part overwrites both sizes, so zooming starts from the last text
                    // part's styled size.
                    mInitContentTextSize = tv.getTextSize();

                    mCurrentContentTextSize = mInitContentTextSize;
                } else if (ContentType.TEXT_VCARD.equals(contentType)) {
                    // TODO DRM for vCard??
                }

            } else if ("img".equals(tagName)) {
                ImageView imageView = (ImageView) partView.findViewById(R.id.static_view_image_part);
                Bitmap bitmap = null;

                // A null thumbnail falls back to the missing-picture icon; either way a click
                // opens the preview.
                bitmap = MessageUtils.createThumbnailBitmap(this, uri, MessageUtils.THUMBNAIL_LARGE_PIX_SIZE);

                if (bitmap == null) {
                    imageView.setImageResource(R.drawable.ic_missing_thumbnail_picture);
                } else {
                    imageView.setImageBitmap(bitmap);
                    Log.i(TAG, "bitmap:width>"+bitmap.getWidth()+" height>"+bitmap.getHeight());
                }

                imageView.setVisibility(View.VISIBLE);

                setOnClickListener(imageView, uri, contentType, src);
                setOnFocusChangeListener(imageView);
                // GIF images are also decoded in full and animated over the thumbnail.
                if (ContentType.IMAGE_GIF.equals(contentType)) {
                    setGifImage(imageView, uri);
                }
            } else if ("video".equals(tagName)) {
                LinearLayout owneview = (LinearLayout) partView
                        .findViewById(R.id.static_view_video_part);
                ImageView imageView = (ImageView) partView.findViewById(R.id.static_view_video);
                Bitmap bitmap = null;
                // The first video frame becomes the thumbnail, stacked vertically. If reading it
                // throws, the movie icon and the src name are shown side by side.
                try {
                    MediaMetadataRetriever mediaretriever = new MediaMetadataRetriever();
                    CommonLib.setMediaRetrieverMode(mediaretriever, 2);
                    mediaretriever.setDataSource(this, uri);
                    bitmap = CommonLib.getMediaRetrieverFrame(mediaretriever);
                    mediaretriever.release();
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.mms_movie);
                        Log.e(TAG, "captureFrameFromVideo returns null, use default values");
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                    // Must set orientation to vertical
                    owneview.setOrientation(LinearLayout.VERTICAL);
                } catch (Exception e) {
                    Log.e(TAG, "Fail to get the first frame from video: " + src, e);
                    imageView.setImageResource(R.drawable.mms_movie);
                    TextView videoNameText = (TextView) partView
                            .findViewById(R.id.static_view_video_name);
                    videoNameText.setText(src);
                    videoNameText.setVisibility(View.VISIBLE);
                    owneview.setOrientation(LinearLayout.HORIZONTAL);
                }
                imageView.setVisibility(View.VISIBLE);
                owneview.setVisibility(View.VISIBLE);
                setOnClickListener(imageView, uri, contentType, src);
                setOnFocusChangeListener(imageView);

            } else if ("audio".equals(tagName)) {
                // The audio label prefers the content location, then the part name, both read as
                // UTF-8; if both fail, the SMIL src stays as the label.
                try {
                    src = new String(part.getContentLocation(), "utf-8");
                } catch (Exception ex) {
                    try {
                        src = new String(part.getName(), "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                View audioView = partView.findViewById(R.id.static_view_audio_part);
                TextView audioNameText = (TextView) partView.findViewById(R.id.static_view_audio_name);
                audioNameText.setText(src);
                audioNameText.setVisibility(View.VISIBLE);
                audioView.setVisibility(View.VISIBLE);
                // The audio icon and its label both open the same preview.
                setOnClickListener(audioView, uri, contentType, src);
                setOnFocusChangeListener(audioView);
                setOnClickListener(audioNameText, uri, contentType, src);
                setOnFocusChangeListener(audioNameText);
            }

        } else {
            Log.w(TAG, "MMS part is null!!!");
            return;
        }
    }

    /**
     * Clearing runGif stops every animation loop, since each one checks it; the pending callback
     * is also removed from the most recently created handler.
     */
    public void resetGifImage() {
        runGif = false;
        if (mGifHandler != null) {
            mGifHandler.removeCallbacks(mGifRunnable);
        }
        mGifHandler = null;
        mGifRunnable = null;
    }

    /**
     * Decodes the whole GIF stream first. With more than one frame, a runnable shows each next
     * frame and re-posts itself after that frame's delay, or after 100 ms when the delay is 0. A
     * single frame is shown as a still image. Any failure resets the animation state, and the
     * stream is always closed.
     */
    public void setGifImage(final ImageView imageView, Uri uri) {
        if (imageView != null) {
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);
                final GifDecoder gifDecoder = new GifDecoder();
                gifDecoder.read(is);
                Log.d(TAG, "gifDecoder=" + gifDecoder);
 
                Log.i(TAG, "gifDecoder.getFrameCount() = " + gifDecoder.getFrameCount());
                if (gifDecoder.getFrameCount() > 1) {
                    this.runGif = true;
                    mGifHandler = new Handler();
                    mGifRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (runGif) {
                                Bitmap bitmap = gifDecoder.nextBitmap();
                                imageView.setImageBitmap(bitmap);
                                if (gifDecoder.nextDelay() != 0) {
                                    mGifHandler.postDelayed(this, gifDecoder.nextDelay());
                                } else {
                                    mGifHandler.postDelayed(this, 100);
                                }
                            }
                        }
                    };
                    mGifHandler.post(mGifRunnable);
                } else {
                    imageView.setImageBitmap(gifDecoder.nextBitmap());
                }
            } catch (Exception e) {
                Log.e(TAG, "Can NOT present GIF image: " + uri, e);
                resetGifImage();
                // Or we can display icon with "can NOT display content"
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Focus shows the selected frame; losing it restores the frame that matches the view id:
     * picture frame for images, video frame for video, none otherwise.
     */
    private void setOnFocusChangeListener(final View imageView) {
        imageView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imageView.setBackgroundResource(R.drawable.frame_gallery_thumb_selected);
                } else {
                    if (v.getId() == R.id.static_view_image_part) {
                        imageView.setBackgroundResource(android.R.drawable.picture_frame);
                    } else if (v.getId() == R.id.static_view_video) {
                        imageView.setBackgroundResource(R.drawable.video_frame);
                    } else {
                        imageView.setBackgroundResource(0);
                    }
                }
            }
        });
    }

    /**
     * A click opens the preview activity with the part's content type, display name and data URI.
     */
    private void setOnClickListener(View v, final Uri uri, final String contentType,
            final String name) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePreview.lunchActivity(ViewMmsActivity.this, contentType, name, uri);
            }
        });
    }

    private float mMTScreenshotScale; // scale current value

    private Uri mAttachUri = null;

    /**
     * Keeps the attachment URI across recreation under the "attachment_uri" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAttachUri != null) {
            outState.putParcelable("attachment_uri", mAttachUri);
        }
    };

    /**
     * Restores the attachment URI saved under the same key.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "savedInstanceState=" + savedInstanceState);
        if (savedInstanceState != null) {
            mAttachUri = savedInstanceState.getParcelable("attachment_uri");
        }
    }

    /**
     * Shifts the size by up pixels and clamps it to 6 to 60 px, e.g. 59 plus 2 gives 60. It then
     * applies the size to the text slot in each of the first mBodyCount part views, skipping
     * indexes with no child. Pixel units match getTextSize, where the base size came from.
     */
    private void drawNewSizeText(int up){
        Log.i(TAG, "drawNewSizeText->up:"+up);
        mCurrentContentTextSize += up;
        if(mCurrentContentTextSize > 60){
            mCurrentContentTextSize = 60;
        }else if(mCurrentContentTextSize < 6){
            mCurrentContentTextSize = 6;
        }
        for (int i = 0; i < mBodyCount; i++) {
            ViewGroup v = (ViewGroup) mRootView.getChildAt(i);
            if (v == null){
                continue;
            }

            TextView tv;
            if (mBottomText) {
                tv = (TextView) v.findViewById(R.id.static_view_text_part_bottom);
            } else {
                tv = (TextView) v.findViewById(R.id.static_view_text_part_top);
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentContentTextSize);
        }
    }
    
    /**
     * dispatchTouchEvent ignores the detector's results. A single tap is the only gesture acted
     * on, and it shows the zoom controls.
     */
    GestureDetector.OnGestureListener mScrollViewGestureListener =
            new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.v(TAG, "mScrollViewGestureListener->onDown()");
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            Log.v(TAG, "mScrollViewGestureListener->onFling()");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            Log.v(TAG, "mScrollViewGestureListener->onScroll()");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            clickCallBack();
            return true;
        }
        
        private void clickCallBack(){
            showScaleView();
        }
    };
}
