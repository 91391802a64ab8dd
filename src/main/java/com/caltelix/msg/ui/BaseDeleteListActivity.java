/*
 * Serves as a list-screen base that adds a multi-select mode with a bottom footer of Move and
 * Delete buttons, driven by callbacks from a DeleteCursorAdapter. The list view must be a
 * DeleteListView, because every adapter lookup casts to it. setContentView wires the footer and
 * theme after the layout is set. onCheckChanged then enables or hides the buttons and shows the
 * footer only while items are selected. Entering delete mode puts a select-all checkbox in the
 * title bar. Back leaves delete mode instead of closing, and the menu key is swallowed while in
 * it.
 */
package com.caltelix.msg.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.theme.ThemeManager;

public class BaseDeleteListActivity extends BaseThemeListActivity implements DeleteCursorAdapter.CheckChangedListener,
        DeleteCursorAdapter.DeleteModeChangeListener {
    /**
     * When true, leaving delete mode restores an empty right title view instead of the search
     * menu.
     */
    private boolean mIsRightTitleEmpty;
    /**
     * Tracks whether the delete footer is showing. It is forced false when the layout has no
     * footer or the adapter is not a DeleteCursorAdapter.
     */
    protected boolean mFooterVisible;

    /**
     * Move and Delete are both allowed by default. These flags gate visibility only when something
     * is selected.
     */
    private boolean mMoveVisible;
    private boolean mDeleteVisible;

    private TextView mFooterView;
    private LinearLayout mDeleteFooterLayout;

    private Button mMoveButton;
    private Button mDeleteButton;

    public BaseDeleteListActivity() {
        super();

        mIsRightTitleEmpty = false;
        mMoveVisible = true;
        mDeleteVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // super.setContentView must run first so the list view and footer layout exist before they
        // are looked up and themed.
        super.setContentView(layoutResID);
        CommonLib.enableListBottomLine(this, getListView());
        // Stores the footer TextView returned by MessageUtils.addEmptyFooterView; setFooterVisible
        // sizes it to match the footer panel.
        mFooterView = MessageUtils.addEmptyFooterView(getListView(), mFooterView);
        initDeleteFooter();
        ThemeManager.applyCustomUIViewBg(mContentView, 1);
        ThemeManager.applyBaseDeleteListView(getListView());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeManager.applyCustomUIViewBg(mContentView, 1);
    }

    private void initDeleteFooter() {
        mDeleteFooterLayout = (LinearLayout) findViewById(R.id.delete_footer_layout);
        // Layouts without delete_footer_layout leave both buttons null, and no click listeners are
        // attached.
        if (mDeleteFooterLayout != null) {
            mMoveButton = (Button) mDeleteFooterLayout.findViewById(R.id.select);
            mDeleteButton = (Button) mDeleteFooterLayout.findViewById(R.id.delete);
            mMoveButton.setText(getString(R.string.batch_move));
            mDeleteButton.setText(getString(R.string.batch_delete));
            ThemeManager.applyButton(mDeleteButton);
            ThemeManager.applyButton(mMoveButton);
            ThemeManager.applyBottomPanel(mDeleteFooterLayout);
        }

        if (mMoveButton != null) {
            mMoveButton.setOnClickListener(mMoveListener);
        }
        if (mDeleteButton != null) {
            mDeleteButton.setOnClickListener(mDeleteListener);
        }
    }

    public void setFooterVisible(boolean visible) {
        if (mDeleteFooterLayout == null) {
            mFooterVisible = false;
            return;
        }

        ListAdapter listAdapter = ((DeleteListView) getListView()).getListAdapter();
        if (listAdapter == null || !(listAdapter instanceof DeleteCursorAdapter)) {
            mFooterVisible = false;
            return;
        }

        // The list's footer view is 45dip high while the footer panel is shown and 0 while it is
        // hidden.
        if (visible) {
            mFooterVisible = true;
            mDeleteFooterLayout.setVisibility(View.VISIBLE);
            if (mFooterView != null) {
                mFooterView.setHeight(CommonLib.getPixByDip(45));
            }
        } else {
            mFooterVisible = false;
            mDeleteFooterLayout.setVisibility(View.GONE);
            if (mFooterView != null) {
                mFooterView.setHeight(0);
            }
        }
    }

    public void setMoveButtonVisible(boolean visible) {
        // The value is only stored; it takes effect at the next onCheckChanged.
        mMoveVisible = visible;
    }

    // CheckChangedListener implementation
    @Override
    public void onCheckChanged(boolean isAllSelected, boolean hasSelected) {
        // Worked case: with nothing selected, both buttons are disabled and GONE and the footer is
        // hidden. With one item selected and mMoveVisible true, both buttons show and the footer
        // appears.
        mDeleteButton.setEnabled(hasSelected);
        mMoveButton.setEnabled(hasSelected);
        mMoveButton.setVisibility((mMoveVisible && hasSelected) ? View.VISIBLE : View.GONE);

        // the Move button is always hidden for label 4
        if (this instanceof LabelMessageListActivity && ((LabelMessageListActivity) this).mLabelId == 4) {
            mMoveButton.setVisibility(View.GONE);
        }

        mDeleteButton.setVisibility((mDeleteVisible && hasSelected) ? View.VISIBLE : View.GONE);
        if ((isAllSelected || hasSelected) == false) {
            setFooterVisible(false);
        } else {
            setFooterVisible(true);
        }
    }

    // DeleteModeChangeListener implementation
    @Override
    public void onDeleteModeChanged(boolean isDeleteMode) {
        if (isDeleteMode) {
            ((DeleteListView) getListView()).intoMultiDeleteMode();
        } else {
            ((DeleteListView) getListView()).exitMultiDeleteMode();
            // On leaving delete mode, the right title slot gets either the empty view or the
            // search menu, depending on mIsRightTitleEmpty.
            if (mIsRightTitleEmpty) {
                View rightView = MessageUtils.getTitleMenuEmpty(this);
                addRightTitleView(rightView, false);
            } else {
                View menuSearchView = MessageUtils.getTitleMenuSearch(this, null);
                addRightTitleView(menuSearchView);
            }
        }
    }

    // --- Bottom Menu Button Listeners ---//
    private View.OnClickListener mSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ListAdapter listAdapter = ((DeleteListView) getListView()).getListAdapter();
            if (listAdapter == null) {
                return;
            }

            if (listAdapter instanceof DeleteCursorAdapter) {
                DeleteCursorAdapter adapter = (DeleteCursorAdapter) listAdapter;
                if (adapter.isAllSelected()) {
                    mMoveButton.setText(getString(R.string.deselect_all));
                    adapter.deselectAll();
                } else {
                    adapter.selectAll();
                }
            }
        }
    };

    /**
     * Both footer listeners hand the action to the adapter, and they do nothing when the list's
     * adapter is missing or is not a DeleteCursorAdapter.
     */
    private View.OnClickListener mMoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ListAdapter listAdapter = ((DeleteListView) getListView()).getListAdapter();
            if (listAdapter == null) {
                return;
            }

            if (listAdapter instanceof DeleteCursorAdapter) {
                DeleteCursorAdapter adapter = (DeleteCursorAdapter) listAdapter;
                adapter.wantToMoveSelected();
            }
        }
    };

    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ListAdapter listAdapter = ((DeleteListView) getListView()).getListAdapter();
            if (listAdapter == null) {
                return;
            }

            if (listAdapter instanceof DeleteCursorAdapter) {
                DeleteCursorAdapter adapter = (DeleteCursorAdapter) listAdapter;
                adapter.wantToDeleteSelected();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed only when it switches delete mode off; otherwise the default
                // handling runs.
                if (handleBack()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        Log.i("BaseDeleteListActivity", "dispatchKeyEvent() keyCode:" + event.getKeyCode() + " action:" + event.getAction());
        // the menu key is consumed while in delete mode
        if (KeyEvent.KEYCODE_MENU == event.getKeyCode() && isDeleteMode()) {
            // Both the down and the up events of the menu key are swallowed, since result stays
            // true and nothing is done.
            if (KeyEvent.ACTION_UP == event.getAction()) {
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    protected boolean isDeleteMode() {
        // Returns false when there is no DeleteCursorAdapter.
        return getDeleteAdapter() == null ? false : getDeleteAdapter().isDeleteMode();
    }

    /**
     * Besides switching the adapter into delete mode, entering it places a select-all checkbox in the
     * title bar; checking or unchecking it selects or deselects every item.
     */
    protected void setDeleteMode(boolean deleteMode) {
        if (getDeleteAdapter() != null) {
            getDeleteAdapter().setDeleteMode(deleteMode);
            // A new checkbox is built on every call but added to the title only when entering
            // delete mode.
            CheckBox checkBox = new CheckBox(this);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DeleteCursorAdapter adapter = getDeleteAdapter();
                    if (isChecked) {
                        adapter.selectAll();
                    } else {
                        adapter.deselectAll();
                    }
                }
            });
            if (deleteMode) {
                addRightTitleView(checkBox);
            }
        }
    }

    public void setIsRightTitleEmpty(boolean isRightTitleEmpty) {
        mIsRightTitleEmpty = isRightTitleEmpty;
    }

    private boolean handleBack() {
        // Returns true only when delete mode was on and has just been switched off on the adapter.
        boolean result = false;
        if (isDeleteMode()) {
            getDeleteAdapter().setDeleteMode(false);
            result = true;
        }
        return result;
    }

    public DeleteCursorAdapter getDeleteAdapter() {
        DeleteCursorAdapter deleteAdapter = null;
        // Returns null when the list has no adapter or a different adapter type. It also returns
        // null when the list view is not a DeleteListView, because the exception from the cast is
        // swallowed.
        try {
            Adapter adapter = ((DeleteListView) getListView()).getListAdapter();
            if (adapter != null && adapter instanceof DeleteCursorAdapter) {
                deleteAdapter = (DeleteCursorAdapter) adapter;
            }
        } catch (Exception e) {
        }
        return deleteAdapter;
    }
}
