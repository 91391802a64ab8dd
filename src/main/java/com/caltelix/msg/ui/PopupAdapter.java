/*
 * Builds one page per pending message in a popup, adds the pages to a paged ScrollLayout and
 * connects each page's buttons and text to the hosting PopupActivity. The constructor first
 * inflates a view for every list item with newView, then fills each one with bindView, and finally
 * scrolls to the starting page; an empty or null list finishes the activity instead. mPosition is
 * set through setPosition and tells every click handler which item it acts on. The list passed in
 * is kept by reference, so handlers that drop an item shrink the caller's list too, then ask the
 * activity to rebuild through freshView.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.plugin.PluginUtils;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.regins.ReginsUtils;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.ui.PopupActivity.PopupItemData;
import com.caltelix.msg.util.PopupUtils;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.BaseTextView;
import com.caltelix.msg.widget.QuickContactBadge;
import com.caltelix.msg.widget.ScrollLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PopupAdapter {
    /**
     * Columns _id, body, address, date and read, in that order, so a cursor read with this
     * projection has _id at index 0 and read at index 4.
     */
    public final static String[] PROJECTION = new String[] {
        "_id",
        "body",
        "address",
        "date",
        "read",
    };

    /**
     * These widget fields are reassigned on every newView call, so after the constructor they
     * point at the last page built; bindView looks its widgets up from its own view argument
     * instead.
     */
    private QuickContactBadge mAvatarView = null;
    private RelativeLayout mTopPanel = null;
    private LinearLayout mBottomPanel = null;
    private BaseTextView mMsgTextView = null;
    private ImageButton mCloseImgBtn = null;
    private ScrollView mScrollView = null;
    /**
     * The default empty list is kept only when the constructor gets null, which makes
     * notifyDataChanged finish the activity.
     */
    private ArrayList<PopupItemData> mPopupItemList = new ArrayList<PopupItemData>();
    private PopupActivity mActivity = null;
    /**
     * Index into mPopupItemList of the item on screen; every click handler and dialog reads it
     * when it runs, not when it is created.
     */
    private int mPosition;
    private OnClickListener mContactDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the contact name or number asks for confirmation before calling the sender.
            showDialDialog();
        }
    };

    private OnClickListener mTextBodyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(mActivity,"StartAppByPopup","TextBody");

            // In conversation mode the tap opens the sender's thread; otherwise it opens the
            // single message by its URI. In both cases the popup then closes.
            if (MessageUtils.isConversationMode(mActivity)) {
                if (mPopupItemList == null || mPopupItemList.size() == 0) {
                    return;
                }

                String address = mPopupItemList.get(mPosition).mAddress;
                // Two-step lookup: the system thread for the sender is found or created first, and
                // that id is given to ThreadSummary to get the id that openThreadByPopup is
                // passed.
                long get_or_create_thread_id = Telephony.Threads.getOrCreateThreadId(mActivity, address);
                long thread_id = ThreadSummary.getOrCreateThreadId(mActivity, get_or_create_thread_id);

                MessageUtils.openThreadByPopup(mActivity, thread_id,true);
                mActivity.finish();
            } else {
                if (mPopupItemList == null || mPopupItemList.size() == 0) {
                    return;
                }

                Uri uri = mPopupItemList.get(mPosition).mMsgUri;

                // A negative request code means no result is delivered back to the popup.
                mActivity.startActivityIfNeeded(ViewSmsActivity.getReadMsgIntentForPopup(mActivity,
                       uri), -1);
                mActivity.finish();
            }
        }
    };

    private OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Close only drops the item from the popup list; the stored message is left untouched.
            Log.d("PopupAdapter", "setPosition() delete position:"+mPosition);
            // Guards against a position at or past the end, which would make remove throw.
            if(isValidListPosition(mPosition)){
                mPopupItemList.remove(mPosition);
            }
            // The rebuild is posted with runOnUiThread, so freshView runs on the UI thread even if
            // this code is reached from another one.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.freshView();
                }
            });
        }
    };

    private OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };

    private OnClickListener mForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(mActivity,"StartAppByPopup","Forward");
            // Forwarding opens the composer for the current message's URI, then the item leaves
            // the popup the same way Close removes it.
            MessageUtils.forwardSms(mActivity, mPopupItemList.get(mPosition).mMsgUri, true,true);
            if (isValidListPosition(mPosition)) {
                mPopupItemList.remove(mPosition);
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.freshView();
                }
            });
        }
    };

    private OnClickListener mReplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(mActivity,"StartAppByPopup","Reply");
            // Reply returns without opening anything when mPosition is not a valid index.
            if (!isValidListPosition(mPosition)) {
                return;
            }
            String address = mPopupItemList.get(mPosition).mAddress;
            long get_or_create_thread_id = Telephony.Threads.getOrCreateThreadId(mActivity, address);
            long thread_id = ThreadSummary.getOrCreateThreadId(mActivity, get_or_create_thread_id);

            MessageUtils.openThreadByPopup(mActivity, thread_id,true);

            // Unlike a tap on the message text, Reply does not finish the popup; the item is
            // removed and the activity rebuilds from the shorter list.
            mPopupItemList.remove(mPosition);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.freshView();
                }
            });
        }
    };

    /**
     * Builds all pages immediately. changeCursor appends one child per item and then binds
     * children 0 to n-1, so the layout is expected to have no children beforehand, or the wrong
     * views would be bound.
     */
    public PopupAdapter(PopupActivity context, ArrayList<PopupItemData> popupItemDataList, ScrollLayout layout, int position){
        mActivity = context;
        if (popupItemDataList != null) {
            mPopupItemList = popupItemDataList;
        } else {
            mPopupItemList.clear();
        }
        mPosition = position;
        notifyDataChanged(layout, position);
    }

    /**
     * Makes a new view to hold one popup item.
     */

    public View newView(Context context) {
        // Inflated with no parent; the view gets its layout parameters when changeCursor adds it
        // to the ScrollLayout.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.popup_item, null);
        mTopPanel = (RelativeLayout) v.findViewById(R.id.top_panel_popup);
        mBottomPanel = (LinearLayout) v.findViewById(R.id.bottom_panel_popup);
        mMsgTextView = (BaseTextView) v.findViewById(R.id.popup_content);
        mCloseImgBtn = (ImageButton) v.findViewById(R.id.popup_close);
        mScrollView = (ScrollView) v.findViewById(R.id.popup_mid_view);

        ArrayList<View> arrBtnsView = new ArrayList<View>();
        // Must run after mBottomPanel is assigned above, because the button rows are added to it.
        // The real buttons are collected into arrBtnsView so they can be themed below.
        initBottomPanel(arrBtnsView);
        mCloseImgBtn.setOnClickListener(mCloseClickListener);

        mAvatarView = (QuickContactBadge) v.findViewById(R.id.avatar);
        BaseTextView contactNameView = (BaseTextView) v.findViewById(R.id.popup_contact_name);
        BaseTextView contactNumView = (BaseTextView) v.findViewById(R.id.popup_contact_number);
        BaseTextView dateView = (BaseTextView) v.findViewById(R.id.popup_date);
        BaseTextView countView = (BaseTextView) v.findViewById(R.id.popup_count_ind);

        ThemeManager.applyPopupTopPanel(mTopPanel);
        ThemeManager.applyPopupBottomPanel(mBottomPanel);
        ThemeManager.applyPopupContentView(mScrollView);
        ThemeManager.applyPopupCloseBtn(mCloseImgBtn);
        ThemeManager.applyPopupContentTextView(mMsgTextView);
        ThemeManager.applyPopupContactNameView(contactNameView);
        ThemeManager.applyPopupContactNumView(contactNumView);
        ThemeManager.applyPopupMsgDateView(dateView);
        ThemeManager.applyPopupCountView(countView);

        if (arrBtnsView != null && !arrBtnsView.isEmpty()) {
            for (View btn : arrBtnsView) {
                ThemeManager.applyPopupButton(btn);
            }
        }
        // Sets a placeholder avatar with no contact; bindView applies the image again with the
        // sender's contact.
        if (PopupUtils.isSupportApplyCurrentTheme(mActivity)) {
            ThemeManager.applyContactImage(mAvatarView, null);
        } else {
            ThemeManager.applyPopupDefaultContactImage(mAvatarView, null);
        }

        return v;
    }

    /**
     * Binds the item at the given position to the view.
     */
    public void bindView(View view, Context context, int inPositon) {
        // inPositon must be a valid index into mPopupItemList; only a null view or list is checked
        // here.
        if (view == null || mPopupItemList == null) {
            return;
        }

        Log.d("PopupAdapter", "bindView() view:"+view+" cursor.getCount():"+mPopupItemList.size());

        String body = mPopupItemList.get(inPositon).mBody;
        String address = mPopupItemList.get(inPositon).mAddress;
        long millisDate = mPopupItemList.get(inPositon).mDate;
        String date = MessageUtils.formatTimeStampString(mActivity, millisDate);

        TextView bodyView = (TextView) view.findViewById(R.id.popup_content);

        bodyView.setOnClickListener(mTextBodyClickListener);
        // When showing popup content is turned off, a fixed privacy string replaces the message
        // body.
        if (MessageUtils.isShowPopupContent(mActivity)) {
            bodyView.setText(MessageUtils.getSmileText(body));
        } else {
            bodyView.setText(R.string.privacy_popup_content);
        }

        TextView contactNameView = (TextView) view.findViewById(R.id.popup_contact_name);
        contactNameView.setText(Contact.get(address, true).getName());
        TextView contactNumberView = (TextView) view.findViewById(R.id.popup_contact_number);
        // With the regins plugin present, the number line shows the location lookup for the
        // address and falls back to the raw address when that lookup is empty.
        if (PluginUtils.hasReginsPlugin()) {
            contactNumberView.setText(ReginsUtils.getLocation(address, context));
            if (TextUtils.isEmpty(ReginsUtils.getLocation(address, context))) {
                contactNumberView.setText(address);
            }
        } else {
            contactNumberView.setText(address);
        }
        contactNameView.setOnClickListener(mContactDateClickListener);
        contactNumberView.setOnClickListener(mContactDateClickListener);

        TextView dateView = (TextView) view.findViewById(R.id.popup_date);
        dateView.setText(date);
        TextView countIndView = (TextView) view.findViewById(R.id.popup_count_ind);
        // One-based counter, for example the third of five items reads "3 / 5".
        countIndView.setText((inPositon + 1) + " / " + mPopupItemList.size());
        mAvatarView = (QuickContactBadge) view.findViewById(R.id.avatar);

        // The badge is tied to the sender's phone number, and the avatar image is themed from a
        // one-contact list.
        mAvatarView.assignContactFromPhone(address, true);
        ContactList contactList = new ContactList();
        contactList.add(Contact.get(address, true));
        if (PopupUtils.isSupportApplyCurrentTheme(mActivity)) {
            ThemeManager.applyContactImage(mAvatarView, contactList);
        } else {
            ThemeManager.applyPopupDefaultContactImage(mAvatarView, contactList);
        }
    }

    /**
     * A null or empty list closes the popup, because there is nothing to show.
     */
    private void notifyDataChanged(ScrollLayout layout, int position) {
        Log.d("PopupAdapter", "notifyDataChanged ... mPopupItemList: " + mPopupItemList);
        if (mPopupItemList != null && mPopupItemList.size() > 0) {
            changeCursor(layout, position);
        } else {
            mActivity.finish();
        }
    }

    private void changeCursor(ScrollLayout layout, int position) {
        if (mPopupItemList != null) {
            int dataLength = mPopupItemList.size();
            // Two passes: every view is added first, and then each child is bound by its index, so
            // child i always shows item i.
            for (int i = 0; i < dataLength; i++) {
                layout.addView(newView(mActivity));
            }

            for (int i = 0; i < dataLength; i++) {
                View itemView = layout.getChildAt(i);
                bindView(itemView, mActivity, i);
            }

            // Scrolls to the page the popup should open on.
            layout.setToScreen(position);
            Log.d("PopupAdapter", "changeCursor() cursor:" + mPopupItemList + " position:"+position);
        }
    }

    public boolean hasLeftItem() {
        return mPosition > 0;
    }

    /**
     * True while an item lies to the right, for example size 3 at position 1 gives true and
     * position 2 gives false.
     */
    public boolean hasRightItem() {
        return (mPopupItemList != null) && (mPosition < (mPopupItemList.size() - 1));
    }

    public void setPosition(int position) {
        Log.d("PopupAdapter", "setPosition() position:"+position);
        if (position < 0) {
            position = 0;
        }
        // Clamps the index to the list. With a size of 3, an input of 5 becomes 2 and an input of
        // -4 becomes 0.
        mPosition = (position + 1) > mPopupItemList.size() ? mPopupItemList.size() -1 :position;

    }

    /**
     * True only when the list has items and position is below its size.
     */
    private boolean isValidListPosition(int position){
        return !(mPopupItemList.size() <= 0 || position >= mPopupItemList.size());
    }

    private void showDeleteDialog() {
        new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URI is copied into a final local first, because the list entry is
                        // removed before the background thread reads it. The popup updates at
                        // once, and the provider delete runs off the UI thread.
                        final Uri uri = mPopupItemList.get(mPosition).mMsgUri;
                        mPopupItemList.remove(mPosition);
                        mActivity.freshView();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                deleteMessage(uri);
                            }
                        }).start();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Returns true only when the provider reports at least one deleted row; a null URI or a thrown
     * exception yields false.
     */
    private boolean deleteMessage(Uri uri) {
        boolean success = false;
        if (uri == null) {
            return success;
        }
        try {
            if (SqliteWrapper.delete(mActivity, uri, null, null) > 0) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    private void initBottomPanel(ArrayList<View> arrBtnsView) {
        ArrayList<ButtonData> arrBtnData = getButtonsData();
        if (arrBtnData != null && (! arrBtnData.isEmpty()) && arrBtnData.size() >= 1) {
            addBottomBarLayouts(arrBtnData, arrBtnsView);
        }
    }

    /**
     * Pairs a button label string resource with the listener that the button runs.
     */
    private class ButtonData {
        public ButtonData(int titleSrcId, android.view.View.OnClickListener listener) {
            mBtnTitleSrcId = titleSrcId;
            mListener = listener;
        }
        int mBtnTitleSrcId;
        OnClickListener mListener = null;
    }

    /**
     * Invisible filler that still takes a weight of 1 in its row, so the real buttons in a short
     * row keep a third of the width each.
     */
    private Button getEmptyBtnView() {
        Button btn = new Button(mActivity);
        btn.setSingleLine(true);
        // A width of 0 with weight 1.0 splits the row evenly among its three children.
        btn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        btn.setClickable(false);
        btn.setFocusable(false);
        btn.setVisibility(View.INVISIBLE);
        return btn;
    }

    private Button getBtnView(final ButtonData btnData) {
        Button btn = new Button(mActivity);
        btn.setText(mActivity.getString(btnData.mBtnTitleSrcId));
        btn.setSingleLine(true);
        btn.setOnClickListener(btnData.mListener);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        return btn;
    }

    /**
     * The order of this list is the left-to-right order of the bottom buttons: Delete, Forward,
     * Reply.
     */
    private ArrayList<ButtonData> getButtonsData() {
        ArrayList<ButtonData> btns = new ArrayList<ButtonData>();
        ButtonData btnDelete = new ButtonData(R.string.delete, mDeleteClickListener);
        btns.add(btnDelete);
        ButtonData btnForward = new ButtonData(R.string.forward, mForwardClickListener);
        btns.add(btnForward);
        ButtonData btnReply = new ButtonData(R.string.reply, mReplyClickListener);
        btns.add(btnReply);
        return btns;
    }

    // Lays the buttons out three per row, padding the last row with invisible placeholders.
    private void addBottomBarLayouts(ArrayList<ButtonData> arrBtnData, ArrayList<View> arrBtnsView) {
        // The row count is the ceiling of size divided by 3. Four buttons give 4/3 = 1 plus 1 for
        // the remainder, which makes 2 rows, and indices 4 and 5 become fillers.
        int lines = (arrBtnData.size()/3);
        if (arrBtnData.size() % 3 > 0) {
            lines++;
        }
        for (int i = 0; i < lines; i++) {
            LinearLayout layout = new LinearLayout(mActivity);
            // Each row is 52dp high, converted to pixels, while the 5-pixel top and bottom padding
            // is in raw pixels.
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonLib.getPixByDip(52)));
            layout.setPadding(0, 5, 0, 5);
            layout.setGravity(Gravity.CENTER);
            mBottomPanel.addView(layout);
            for (int j = 0; j < 3; j++) {
                int idx = i * 3 + j;
                if (idx >= arrBtnData.size()) {
                    layout.addView(getEmptyBtnView());
                } else {
                    Button b = getBtnView(arrBtnData.get(idx));
                    // Only real buttons are collected; fillers are never themed.
                    arrBtnsView.add(b);
                    layout.addView(b);
                }
            }
        }
    }

    private void showDialDialog() {
        new AlertDialog.Builder(mActivity).setTitle(R.string.call)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (mPopupItemList == null || mPopupItemList.size() == 0) {
                            return;
                        }
                        // The address is read when Yes is pressed, so it is the item current at
                        // that moment.
                        String address = mPopupItemList.get(mPosition).mAddress;
                        ContactList contactList = new ContactList();
                        contactList.add(Contact.get(address, true));
                        MessageUtils.dialRecipient(mActivity, contactList);
                    }
                }).setNegativeButton(android.R.string.no, null)
                .setMessage(R.string.confirm_call_directly).show();
    }
}
