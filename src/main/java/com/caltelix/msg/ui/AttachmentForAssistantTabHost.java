/*
 * A tab host with two tabs, smiley and quick text, whose items insert text into a given EditText
 * at the cursor. initListeners must be called once after inflation: it runs setup and then adds
 * both tabs. Their content views come from a single TabContentFactory keyed on the tab tag. Tab
 * content height is reset per orientation on configuration changes, and touch-mode changes are
 * ignored.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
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

public class AttachmentForAssistantTabHost extends TabHost {

    public AttachmentForAssistantTabHost(Context context) {
        super(context);
    }

    public AttachmentForAssistantTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Landscape gets a shorter content area, 130 dp against 200 dp in portrait, converted to
     * pixels by CommonLib.getPixByDip. This runs only on a configuration change; the first height
     * comes from the layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getTabContentView().setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            CommonLib.getPixByDip(130.0F)));
        } else {
            getTabContentView().setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            CommonLib.getPixByDip(200.0F)));
        }
    }

    /**
     * Empty on purpose, so TabHost's own handling, which can move focus to the current tab when
     * leaving touch mode, does not run.
     */
    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
    }

    public void initListeners(final EditText editText, AdapterView.OnItemClickListener addOtherListener) {
        // setup must run before addTab, which is why it precedes installCustomTabs.
        setup();
        installCustomTabs(editText, addOtherListener);
    }

    protected View initQuickTextView(final EditText editText) {
        GridView quickTextGrid = (GridView) inflate(getContext(), R.layout.quicktext_tab_content,
                null);
        final PhraseGridAdapter adapter = new PhraseGridAdapter(mContext);

        quickTextGrid.setAdapter(adapter);
        quickTextGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Inserts at the selection start and then moves the cursor just past the phrase.
                // With the cursor at 5 and the 9-character phrase "On my way", the cursor ends at
                // 14. A hit is then recorded for the item's id.
                if (position >= 0) {
                    int where = editText.getSelectionStart();
                    editText.requestFocus();
                    String phrase = adapter.getItemText(position);
                    editText.getText().insert(where, phrase);
                    editText.setSelection(phrase.length() + where);
                    adapter.asyncIncreaseHitTimes(id);
                }
            }
        });
        return quickTextGrid;
    }

    protected View initSmileyView(final EditText editText, android.view.View.OnClickListener lstDelete) {
        View smileyView = inflate(getContext(), R.layout.smiley_tab_content, null);
        final SmileyRelativeLayout smileyLayout = (SmileyRelativeLayout) smileyView
                .findViewById(R.id.smileylinear);
        OnClickListener gridItemListener = new OnClickListener() {
            public void onClick(View v) {
                // Each smiley cell's tag holds its text, and SmileyRelativeLayout converts it to
                // the text actually inserted. The cursor therefore advances by the converted
                // length, not the tag's.
                CharSequence sText = (CharSequence) v.getTag();
                int where = editText.getSelectionStart();

                sText = smileyLayout.getExpressionText(sText);
                editText.requestFocus();

                editText.getText().insert(where, sText);
                editText.setSelection(sText.length() + where);
            }
        };
        smileyLayout.setGridClickListener(gridItemListener);
        smileyLayout.setDeleteListener(lstDelete);
        return smileyView;
    }

    private void installCustomTabs(final EditText editText, AdapterView.OnItemClickListener addOtherListener) {
        // Deletion sends a DEL key-down to the edit text, so it removes the character before the
        // cursor, or the selection, as the keyboard's delete key would.
        final View.OnClickListener lstDelete = new View.OnClickListener() {
            public void onClick(View v) {
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        };
        // One factory serves both tabs, matching tags without regard to case; any other tag gets
        // null content.
        TabContentFactory tabContentFactory = new TabContentFactory() {
            public View createTabContent(String tag) {
                View view = null;
                if (tag.equalsIgnoreCase("smiley")) {
                    view = initSmileyView(editText, lstDelete);
                } else if (tag.equalsIgnoreCase("quicktext")) {
                    view = initQuickTextView(editText);
                }
                return view;
            }
        };

        // These tags must match the strings the factory checks, or the tab has no content view.
        addTab(newTabSpec("smiley").setIndicator(getSmileyIndicatorView(R.string.smiley, 0)).setContent(
                tabContentFactory));

        addTab(newTabSpec("quicktext").setIndicator(getGroupIndicatorView(R.string.quick_text, 0)).setContent(
                tabContentFactory));
    }

    /**
     * This builder and getGroupIndicatorView differ only in layout, tab_indicator_smiley versus
     * tab_indicator_emoji; both set the button text from the string id.
     */
    private View getSmileyIndicatorView(int aStringId, int aDrawableId) {
        View tabIndicator = inflate(getContext(), R.layout.tab_indicator_smiley, null);
        Button tabIndicatorButton = (Button) tabIndicator.findViewById(R.id.btn_indicator);
        tabIndicatorButton.setText(getResources().getString(aStringId));
        return tabIndicator;
    }

    private View getGroupIndicatorView(int aStringId, int aDrawableId) {
        View tabIndicator = inflate(getContext(), R.layout.tab_indicator_emoji, null);
        Button tabIndicatorButton = (Button) tabIndicator.findViewById(R.id.btn_indicator);
        tabIndicatorButton.setText(getResources().getString(aStringId));
        return tabIndicator;
    }
}
