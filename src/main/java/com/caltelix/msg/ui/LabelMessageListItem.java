package com.caltelix.msg.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.provider.CaltelixContact;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.QuickContactBadge;

public class LabelMessageListItem extends RelativeLayout implements Contact.UpdateListener {
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private LabelMessageListItemData mLabelMessageHeader;
    private TextView mSubjectView;
    private TextView mFromView;
    private TextView mDateView;
    private View mAttachmentView;
    private View mErrorIndicator;
    private View mUnreadView;
    private View mHasDraftView;
    private QuickContactBadge mAvatarView;

    // For posting UI update Runnables from other threads:
    private Handler mHandler = new Handler();

    public LabelMessageListItem(Context context) {
        super(context);
    }

    public LabelMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFromView = (TextView) findViewById(R.id.from);
        mSubjectView = (TextView) findViewById(R.id.subject);
        mDateView = (TextView) findViewById(R.id.date);
        mUnreadView = findViewById(R.id.unread);
        mErrorIndicator = findViewById(R.id.error);
        mAttachmentView = findViewById(R.id.attachment);
        mAvatarView = (QuickContactBadge) findViewById(R.id.avatar);
        mHasDraftView = findViewById(R.id.draft);
    }

    public LabelMessageListItemData getMessageHeader() {
        return mLabelMessageHeader;
    }

    private void setMessageHeader(LabelMessageListItemData header) {
        mLabelMessageHeader = header;
    }

    private CharSequence formatFrom(LabelMessageListItemData mh) {

        if (mh == null) {
            return "";
        }
        // Bold is applied to the whole sender text only for unread messages; for an empty string
        // the span covers zero characters.
        String from = mh.mRecipientString;
        if (from == null) {
            from = "";
        }
        SpannableStringBuilder buf = new SpannableStringBuilder(from);

        // The draft icon is toggled here as a side effect, so every refresh through updateFromView
        // keeps it in step with the data.
        if (mh.mIsDraft) {
            mHasDraftView.setVisibility(View.VISIBLE);
        } else {
            mHasDraftView.setVisibility(View.GONE);
        }
        int size = buf.length();
        if (!mh.mIsRead) {
            buf.setSpan(STYLE_BOLD, 0, size, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return buf;
    }

    private void updateAvatarView() {
        if (!MessageUtils.isShowAvatar(getContext())) {
            mAvatarView.setVisibility(View.GONE);
            return;
        }
        LabelMessageListItemData mh = mLabelMessageHeader;
        ContactList contactList = mh.mRecipients;
        // A sender avatar is shown only for a single recipient; Caltelix addresses get the default
        // badge, and group rows get no contact link.
        if (contactList.size() == 1) {
            Contact c = contactList.get(0);

            if (CaltelixContact.isCaltelixAddress(c.getNumber())) {
                mAvatarView.assignContactUri(null);
                mAvatarView.assignContactFromPhone(null, true);
            } else if (c.existsInDatabase()) {
                mAvatarView.assignContactUri(c.getUri());
            } else {
                mAvatarView.assignContactFromPhone(c.getNumber(), true);
            }
        } else {
            mAvatarView.assignContactUri(null);
        }

        ThemeManager.applyContactImage(mAvatarView, contactList);
        ThemeManager.applyCustomContactImage(mAvatarView, 1);
        mAvatarView.setVisibility(View.VISIBLE);
    }

    private void updateFromView() {
        LabelMessageListItemData mh = mLabelMessageHeader;

        mh.updateRecipients();

        mFromView.setText(formatFrom(mh));
        updateAvatarView();
    }

    @Override
    public void onUpdate(final Contact updated) {
        // Contact updates can arrive on any thread, so the view work is posted to the Handler made
        // on the UI thread.
        mHandler.post(new Runnable() {
            public void run() {
                updateFromView();
            }
        });
    }

    public final void bind(Context context, LabelMessageListItemData mh) {
        boolean shouldHasError;
        setMessageHeader(mh);

        mUnreadView.setVisibility(mh.isRead() ? View.GONE : View.VISIBLE);

        mDateView.setText(mh.mDate);
        ThemeManager.applyItemDateText(mDateView);

        mFromView.setText(formatFrom(mh));
        ThemeManager.applyItemFromText(mFromView);

        mSubjectView.setText(MessageUtils.getSmileText(mh.mSubject));
        ThemeManager.applyItemSubjectText(mSubjectView);

        shouldHasError = mh.hasError() && PreferenceHelper.isShowFailureIcon(context);
        mErrorIndicator.setVisibility(shouldHasError ? VISIBLE : GONE);
        // The attachment icon is hidden here; the adapter sets its real visibility after bind
        // returns.
        mAttachmentView.setVisibility(View.GONE);
        LayoutParams rlp = (LayoutParams) mErrorIndicator.getLayoutParams();
        // The LEFT_OF rule is added but never removed, so a recycled view keeps it after an error
        // row scrolls away.
        if (shouldHasError) {
            rlp.addRule(LEFT_OF, R.id.unread);
        }
        updateAvatarView();
    }

    public final void unbind() {
        // Unregister contact update callbacks.
        Contact.removeListener(this);
    }
}
