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
import com.caltelix.msg.util.PreferenceHelper;

/**
 * One row of the conversation list (layout conversation_list_item).
 */
public class ConversationListItem extends RelativeLayout implements Contact.UpdateListener {
    /**
     * One span instance is shared by every row; it is only attached to buffers and never changed.
     */
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private ConversationListItemData mConversationHeader;
    private TextView mSubjectView;
    private TextView mFromView;
    private TextView mDateView;
    private View mAttachmentView;
    private View mErrorIndicator;
    private View mUnreadView;

    // For posting UI update Runnables from other threads:
    private Handler mHandler = new Handler();

    public ConversationListItem(Context context) {
        super(context);
    }

    public ConversationListItem(Context context, AttributeSet attrs) {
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
    }

    public ConversationListItemData getConversationHeader() {
        return mConversationHeader;
    }

    /**
     * The count is added only when the preference is on and there is more than one message. For
     * example, "A, B" with 3 messages becomes "A, B (3)". Unread rows show the whole text in bold.
     */
    private CharSequence formatFrom(ConversationListItemData ch) {
        String from = ch.getFrom();
        if (PreferenceHelper.isShowMessageCounter(getContext()) && ch.mMessageCount > 1) {
            from = from + " (" + ch.mMessageCount + ")";
        }
        SpannableStringBuilder buf = new SpannableStringBuilder(from);
        if (!ch.isRead()) {
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return buf;
    }

    private void updateFromView() {
        ConversationListItemData ch = mConversationHeader;
        // A contact update can arrive before the first bind, when there is no header yet.
        if (ch == null) {
            return;
        }
        // Recipients are read again so that names loaded since the bind replace the old text.
        ch.updateRecipients();
        mFromView.setText(formatFrom(ch));
    }

    @Override
    public void onUpdate(Contact updated) {
        // Contact updates arrive on any thread; the view work runs on the UI thread.
        mHandler.post(new Runnable() {
            public void run() {
                // This runs later on the UI thread, so it uses whichever header the row holds by
                // then.
                updateFromView();
            }
        });
    }

    /**
     * Rows are recycled, so every view is set on each bind. Nothing from the previously bound
     * conversation may be left showing.
     */
    public final void bind(Context context, ConversationListItemData ch) {
        mConversationHeader = ch;

        mUnreadView.setVisibility(ch.isRead() ? View.GONE : View.VISIBLE);
        mFromView.setText(formatFrom(ch));
        mDateView.setText(ch.mDate);
        mSubjectView.setText(MessageUtils.getSmileText(ch.getSubject()));

        // The error and attachment icons each need both the conversation's state and the matching
        // preference.
        boolean showError = ch.hasError() && PreferenceHelper.isShowFailureIcon(context);
        mErrorIndicator.setVisibility(showError ? View.VISIBLE : View.GONE);
        boolean showAttachment = ch.hasAttachment() && PreferenceHelper.isShowMmsIcon(context);
        mAttachmentView.setVisibility(showAttachment ? View.VISIBLE : View.GONE);
    }

    public final void unbind() {
        // After unbind, contact updates no longer reach this row.
        Contact.removeListener(this);
    }
}
