/*
 * Builds the attachment panel under a message EditText as a three-tab host: smileys, quick-text
 * phrases and a grid of other attachment types. initListeners must be called once before use; it
 * runs TabHost.setup() and then registers the tabs, whose content views come from one shared
 * factory keyed by tab tag. The smiley and phrase views insert text at the EditText's cursor and
 * move the cursor past it. The smiley layout is kept in a field so the panel can reset it each
 * time the host becomes visible.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.widget.SmileyRelativeLayout;
import com.umeng.analytics.MobclickAgent;

public class AttachmentTabHost extends TabHost {

    /**
     * Set when the smiley tab's content is built; it stays null until then, so onVisibilityChanged
     * checks it first.
     */
    private SmileyRelativeLayout mSmileyLayout;

    public AttachmentTabHost(Context context) {
        super(context);
    }

    public AttachmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fixes the tab content height by orientation: 130dip in landscape and 200dip otherwise,
        // so the panel takes less vertical room when the screen is short.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getTabContentView().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    CommonLib.getPixByDip(130)));
        } else {
            getTabContentView().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    CommonLib.getPixByDip(200)));
        }
    }

    /**
     * The empty body drops TabHost's own reaction to touch-mode changes.
     */
    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
    }

    public void initListeners(final EditText editText, AdapterView.OnItemClickListener addOtherListener) {
        // setup() must run before installCustomTabs, because TabHost cannot add tabs until it has
        // found its tab widget and content frame.
        setup();
        installCustomTabs(editText, addOtherListener);
    }

    /**
     * The editText argument is not used here; item clicks go straight to the caller's
     * addOtherListener.
     */
    protected View initOtherView(final EditText editText, AdapterView.OnItemClickListener addOtherListener) {
        AttachmentTypeSelectorAdapter attachmentTypeSelectorAdapter = new AttachmentTypeSelectorAdapter(getContext(),
                0);
        GridView otherView = (GridView) this.inflate(getContext(), R.layout.other_tab_content, null);
        otherView.setAdapter(attachmentTypeSelectorAdapter);
        otherView.setOnItemClickListener(addOtherListener);
        return otherView;
    }

    protected View initQuickTextView(final EditText editText) {
        GridView quickTextView = (GridView) this.inflate(getContext(), R.layout.quicktext_tab_content, null);
        final PhraseGridAdapter adapter = new PhraseGridAdapter(mContext);
        quickTextView.setAdapter(adapter);
        quickTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Guards against a negative position before fetching the phrase. Worked case: with
                // the cursor at 5 and the phrase "On my way" (9 chars), the text goes in at 5 and
                // the cursor moves to 14.
                if (position >= 0) {
                    MobclickAgent.onEvent(mContext, "ClickQuickText");
                    Log.e("jiaping", "quicktext");
                    int where = editText.getSelectionStart();
                    editText.requestFocus();
                    String phrase = adapter.getItemText(position);
                    editText.getText().insert(where, phrase);
                    editText.setSelection(where + phrase.length());
                    // Passes the row id to the adapter after the text has been inserted.
                    adapter.asyncIncreaseHitTimes(id);
                }
            }
        });
        return quickTextView;
    }

    protected View initSmileyView(final EditText editText, OnClickListener deleteListener) {
        View smileyView = this.inflate(getContext(), R.layout.smiley_tab_content, null);
        mSmileyLayout = (SmileyRelativeLayout) smileyView.findViewById(R.id.smileylinear);
        OnClickListener gridItemListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "ClickSmily");
                Log.e("jiaping", "smile");
                // Each smiley cell carries its key text in its tag; getExpressionText turns that
                // into the text that is inserted. The cursor then moves by the length of that
                // converted text, not by the length of the tag.
                CharSequence smileymaText = (CharSequence) v.getTag();
                int where = editText.getSelectionStart();
                smileymaText = mSmileyLayout.getExpressionText(smileymaText);
                editText.requestFocus();
                editText.getText().insert(where, smileymaText);
                editText.setSelection(where + smileymaText.length());
            }
        };
        mSmileyLayout.setGridClickListener(gridItemListener);
        mSmileyLayout.setDeleteListener(deleteListener);
        return smileyView;
    }

    private void installCustomTabs(final EditText editText, final AdapterView.OnItemClickListener addOtherListener) {
        final View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one KEYCODE_DEL key-down to the EditText, so it deletes the way the soft
                // keyboard's delete key would.
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        };

        final TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View view;
                // Tags are compared case-insensitively, and any tag that is neither smiley nor
                // quicktext gets the other-attachments grid.
                if (tag.equalsIgnoreCase("smiley")) {
                    view = initSmileyView(editText, deleteListener);
                } else if (tag.equalsIgnoreCase("quicktext")) {
                    view = initQuickTextView(editText);
                } else {
                    view = initOtherView(editText, addOtherListener);
                }
                return view;
            }
        };

        // Tab order sets the tab index: smiley 0, quicktext 1, other 2. The first addTab also
        // makes tab 0 current, so its content, and with it mSmileyLayout, is built right away.
        this.addTab(newTabSpec("smiley").setIndicator(getSmileyIndicatorView(R.string.smiley, 0))
                .setContent(tabContentFactory));
        this.addTab(newTabSpec("quicktext").setIndicator(getGroupIndicatorView(R.string.quick_text, 0))
                .setContent(tabContentFactory));
        this.addTab(newTabSpec("other").setIndicator(getRecentIndicatorView(R.string.other, 0))
                .setContent(tabContentFactory));
    }

    /**
     * Each indicator builder inflates its own layout and sets the button's text from titleId; the
     * iconId argument is ignored.
     */
    private View getSmileyIndicatorView(int titleId, int iconId) {
        View indicator = this.inflate(getContext(), R.layout.tab_indicator_smiley, null);
        final Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
        btnIndicator.setText(getResources().getString(titleId));
        return indicator;
    }

    private View getGroupIndicatorView(int titleId, int iconId) {
        View indicator = this.inflate(getContext(), R.layout.tab_indicator_emoji, null);
        final Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
        btnIndicator.setText(getResources().getString(titleId));
        return indicator;
    }

    private View getRecentIndicatorView(int titleId, int iconId) {
        View indicator = this.inflate(getContext(), R.layout.tab_indicator_other, null);
        final Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
        btnIndicator.setText(getResources().getString(titleId));
        return indicator;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Runs on every visibility change of this view or an ancestor. The smiley grid is reset
        // only when the host becomes visible and the smiley tab has already been built.
        if (null != mSmileyLayout && visibility == View.VISIBLE) {
            mSmileyLayout.resetSmileyView();
        }
    }
}
