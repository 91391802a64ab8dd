/*
 * Builds and shows a tabbed pop-up menu in its own full-screen window, with tabs of icon-and-label
 * items laid out from an XML resource. The constructor parses the XML into groups, one per screen
 * orientation, where each group holds tab views and each tab view holds items. It then picks the
 * group for the current orientation and builds the views. showAtLocation re-checks the
 * orientation, rebuilds the views and adds the window, and dismiss removes it. Tapping a tab title
 * or flinging sideways switches the visible tab body; tapping an item dismisses the menu and
 * either opens a screen directly or forwards the item's id to the registered listener.
 */
package com.caltelix.msg.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.backup.BackupActivity;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.ui.AboutActivity;
import com.caltelix.msg.ui.ConversationList;
import com.caltelix.msg.ui.GuideOneActivity;
import com.caltelix.msg.ui.LabelMessageListActivity;
import com.caltelix.msg.ui.ManageSimMessages;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.MessagingPreferenceActivity;
import com.caltelix.msg.ui.NotificationAdvancedSettings;
import com.caltelix.msg.ui.PhraseListActivity;
import com.caltelix.msg.ui.ThemeShop;
import com.caltelix.msg.ui.UndeliverListActivity;
import com.caltelix.msg.util.LabelUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TabMenu {
    /**
     * Title an item keeps when its XML gives no title or the title lookup fails.
     */
    private static final String DEFAULT_TITLE = null;

    /**
     * Title views of the built strip, index-aligned with the tabs of the current group; cleared
     * and refilled on every rebuild.
     */
    private ArrayList<TextView> mTitleViews;
    /**
     * Per-tab body containers, index-aligned with mTitleViews; each holds one horizontal row
     * layout per row of items.
     */
    private ArrayList<LinearLayout> mBodyViews;

    private Context mContext = null;
    /**
     * Tab count, grid columns and grid rows; getCurrentSettings overwrites these for the
     * orientation before each build.
     */
    private int mTabViewCount = 3;
    private int mTabViewColumnCount = 4;
    private int mTabViewRowCount = 2;

    /**
     * Heights in dip for the whole menu area, the title strip and the item body; the menu height
     * decides how much of the window is left for the tap-to-dismiss area.
     */
    private int mTabMenuHeight = 245;
    private int mTitleViewHeight = 40;
    private int mBodyViewHeight = 180;

    /**
     * Resource id of the menu XML, read once by readXmlConfig.
     */
    private int mXmlRes = 0;
    /**
     * Orientation the current views were built for, as a Configuration orientation value.
     */
    private int mScreenStatus = 0;

    // tabgroup information
    private TabMenuGroup mCurrentTabMenuGroup = null;
    /**
     * Every group parsed from the XML, in document order; readTabView and readMenuItem always
     * append to the last entry.
     */
    private ArrayList<TabMenuGroup> mTabMenuGroups = null;
    /**
     * Index of the visible tab, or -1 when every tab of the current group is hidden.
     */
    private int mCurrentSelectedTab = -1;

    private TabMenuLayout mTabMenuLayout = null;
    private LinearLayout mTabTitleLayout = null;
    private LinearLayout mTabBodyLayout = null;
    private OnMenuItemClickListener mListener = null;

    private WindowManager mWindowManager = null;
    /**
     * Set after the window is added and cleared at the start of dismiss; the key, click and
     * empty-area handlers check it.
     */
    private boolean mWindowIsShowing = false;

    /**
     * Order matters: the lists must exist before makeTabMenu fills mTabMenuGroups, and
     * mScreenStatus must be set before getCurrentSettings picks a group by it.
     */
    public TabMenu(Context context, int tabXmlRes) {
        mContext = context;

        mTitleViews = new ArrayList<TextView>();
        mBodyViews = new ArrayList<LinearLayout>();

        mTabMenuGroups = new ArrayList<TabMenuGroup>();
        // Placeholder group that stays current until getCurrentSettings finds one matching the
        // orientation.
        mCurrentTabMenuGroup = new TabMenuGroup();

        mScreenStatus = context.getResources().getConfiguration().orientation;

        makeTabMenu(context, tabXmlRes);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener Listener) {
        mListener = Listener;
    }

    /**
     * Updates the built views for the item whose view id equals menuID, then records the flag in
     * the parsed items so a later rebuild keeps it. The parsed item for cell (j, k) of tab i is
     * found at index columnCount * j + k; with four columns, the third cell of the second row is
     * item 4 * 1 + 2 = 6.
     */
    public void setMenuItemEnabled(int menuID, boolean enabled) {
        for (int i = 0; i < mBodyViews.size(); i++) {
            LinearLayout bodyview = mBodyViews.get(i);
            for (int j = 0; j < bodyview.getChildCount(); j++) {
                // Each child of a tab body is a row layout, and each child of a row is an item
                // cell whose id is the menu id.
                LinearLayout childrenviews = (LinearLayout) bodyview.getChildAt(j);
                for (int k = 0; k < childrenviews.getChildCount(); k++) {
                    LinearLayout itemLayout = (LinearLayout) childrenviews.getChildAt(k);
                    if (itemLayout.getId() == menuID) {
                        if (enabled) {
                            itemLayout.setFocusable(true);
                            itemLayout.setClickable(true);
                            itemLayout.setEnabled(true);

                            // Enabled cells get the normal icon and dark text, as makeMenuBodyView
                            // gives enabled items.
                            for (int m = 0; m < itemLayout.getChildCount(); m++) {
                                if (itemLayout.getChildAt(m) instanceof ImageView) {
                                    ImageView imageview = (ImageView) itemLayout.getChildAt(m);
                                    imageview.setBackgroundResource(mCurrentTabMenuGroup.getMenuView(i)
                                            .getMenuItem(mTabViewColumnCount * j + k).getIcon());
                                } else if (itemLayout.getChildAt(m) instanceof TextView) {
                                    TextView tv = (TextView) itemLayout.getChildAt(m);
                                    tv.setTextColor(0xFF323232);
                                }
                            }
                        } else {
                            // Disabled cells lose focus and click handling, so
                            // MenuItemClickListener does not fire for them, and they show the
                            // disabled icon with grey text.
                            itemLayout.setFocusable(false);
                            itemLayout.setClickable(false);
                            itemLayout.setEnabled(false);

                            for (int m = 0; m < itemLayout.getChildCount(); m++) {
                                if (itemLayout.getChildAt(m) instanceof ImageView) {
                                    ImageView imageview = (ImageView) itemLayout.getChildAt(m);
                                    imageview.setBackgroundResource(mCurrentTabMenuGroup.getMenuView(i)
                                            .getMenuItem(mTabViewColumnCount * j + k).getDisableIcon());
                                } else if (itemLayout.getChildAt(m) instanceof TextView) {
                                    TextView tv = (TextView) itemLayout.getChildAt(m);
                                    tv.setTextColor(0xFF888888);
                                }
                            }
                        }
                        // Leaves only the column loop; the remaining rows and tabs are still
                        // scanned, so a cell with the same id in another tab is updated too.
                        break;
                    }
                }
            }
        }

        // Flags are set in every group, not only the current one, so a rebuild after an
        // orientation change gives the item the same state.
        for (TabMenuGroup tmg : mTabMenuGroups)
            setMenuItemEnabledFlag(tmg, menuID, enabled);
    }

    /**
     * Stops at the first item with the matching id in the group; a later item with the same id in
     * that group keeps its old flag.
     */
    private void setMenuItemEnabledFlag(TabMenuGroup tabMenuGroup, int menuID, boolean enabled) {
        for (TabMenuView tabMenuView : tabMenuGroup.getMenuViews()) {
            for (TabMenuItem tabMenuItem : tabMenuView.getMenuItems()) {
                if (tabMenuItem.getID() == menuID) {
                    tabMenuItem.setEnabledFlag(enabled);
                    return;
                }
            }
        }
    }

    /**
     * Selection is reset to the first visible tab on each show. The window always fills the screen
     * and is anchored at the bottom, whatever parent, gravity or offsets are passed.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        mCurrentSelectedTab = getFirstAppearTabIdx();
        if (mCurrentSelectedTab >= 0) {
            setTitleSelected(mCurrentSelectedTab);
        }

        // if current screen, a portrait or landscape
        if (mScreenStatus == Configuration.ORIENTATION_PORTRAIT && !isPortail())
            mScreenStatus = Configuration.ORIENTATION_LANDSCAPE;
        else if (mScreenStatus == Configuration.ORIENTATION_LANDSCAPE && isPortail())
            mScreenStatus = Configuration.ORIENTATION_PORTRAIT;

        // The stored orientation is reconciled with the display's actual shape before rebuilding,
        // because the configuration may have changed while the menu was hidden; the rebuild in
        // initView applies the selected tab to the new views.
        reloadTabMenu();

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Full-screen translucent application window; the menu sits at the bottom because the
        // empty view above it takes up the remaining height.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;

        // dismiss nulls mTabMenuLayout, but reloadTabMenu has just created a new one through
        // initView, so a layout exists here.
        mWindowManager.addView(mTabMenuLayout, params);
        mWindowIsShowing = true;
    }

    public boolean isShowing() {
        return mWindowIsShowing;
    }

    /**
     * The flag is cleared before removal, so repeat calls from the key listener, the empty area or
     * an item click do nothing. Exceptions from removeView are ignored, and the layout reference
     * is dropped so the next show builds a new one.
     */
    public void dismiss() {
        if (isShowing()) {
            mWindowIsShowing = false;
            try {
                if (mTabMenuLayout != null) {
                    mWindowManager.removeView(mTabMenuLayout);
                    mTabMenuLayout = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reports portrait when the default display's pixel height exceeds its width; a square display
     * counts as landscape.
     */
    @SuppressWarnings("deprecation")
    private boolean isPortail() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wMgr.getDefaultDisplay().getMetrics(metrics);
        return (metrics.heightPixels > metrics.widthPixels);
    }

    /**
     * Full pixel height of the default display, used to size the tap-to-dismiss area above the
     * menu.
     */
    @SuppressWarnings("deprecation")
    private int getWindowHeightPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wMgr.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Rebuilds in place: the existing layout object, and so any window it is attached to, is kept
     * while its children and the index lists are replaced using the settings for mScreenStatus.
     */
    private void reloadTabMenu() {
        if (mTabMenuLayout != null)
            mTabMenuLayout.removeAllViews();

        // Cleared first so the new views are added at indexes 0 to mTabViewCount - 1, matching the
        // tab indexes used by setTitleSelected.
        mTitleViews.clear();
        mBodyViews.clear();

        getCurrentSettings();
        initView();
    }

    /**
     * Runs once from the constructor: parse the XML, choose the group for the orientation, select
     * its first visible tab, then build the views.
     */
    private void makeTabMenu(Context context, int tabmenuXmlRes) {
        mContext = context;
        mXmlRes = tabmenuXmlRes;

        // read tabmenu xml config
        readXmlConfig();

        getCurrentSettings();

        mCurrentSelectedTab = getFirstAppearTabIdx();

        // init view
        initView();
    }

    /**
     * Picks the first group whose screen type is 0 in portrait, or 1 in any other orientation; if
     * none matches, the previous group stays current. Landscape uses six columns instead of four
     * and a menu 5 dip taller.
     */
    private void getCurrentSettings() {
        if (mScreenStatus == Configuration.ORIENTATION_PORTRAIT) {
            for (TabMenuGroup tmg : mTabMenuGroups) {
                if (tmg.getScreenTypeSettings() == 0) {
                    mCurrentTabMenuGroup = tmg;
                    break;
                }
            }
            mTabViewCount = 3;
            mTabViewColumnCount = 4;
            mTabViewRowCount = 2;

            mTabMenuHeight = 245;
            mTitleViewHeight = 40;
            mBodyViewHeight = 180;


        } else {
            for (TabMenuGroup tmg : mTabMenuGroups) {
                if (tmg.getScreenTypeSettings() == 1) {
                    mCurrentTabMenuGroup = tmg;
                    break;
                }
            }
            mTabViewCount = 3;
            mTabViewColumnCount = 6;
            mTabViewRowCount = 2;

            mTabMenuHeight = 250;
            mTitleViewHeight = 40;
            mBodyViewHeight = 180;

        }
    }

    /**
     * Builds the whole menu under mTabMenuLayout: a transparent spacer that dismisses on tap, the
     * title strip, then the tab bodies. If setting the layout parameters throws, nothing is added.
     */
    private void initView() {
        if (mTabMenuLayout == null)
            mTabMenuLayout = new TabMenuLayout(mContext);
        try {
            mTabMenuLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mTabMenuLayout.setPadding(CommonLib.getPixByDip(3), 0, CommonLib.getPixByDip(3), CommonLib.getPixByDip(3));

        mTabMenuLayout.setOrientation(LinearLayout.VERTICAL);
        // Lets the layout take focus in touch mode so it receives the key events handled below.
        mTabMenuLayout.setFocusableInTouchMode(true);

        mTabMenuLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Menu or Back closes the menu on key release only; other keys, and presses, pass
                // through.
                if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
                        && event.getAction() == KeyEvent.ACTION_UP && isShowing()) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // add an empty view: let height be able to enable
        mTabMenuLayout.addView(makeEmptyView());

        // add title views
        mTabMenuLayout.addView(makeMenuTitleView());

        // add body views
        mTabMenuLayout.addView(makeMenuBodyView());

        // Makes one body visible; every body starts out GONE.
        if (mCurrentSelectedTab >= 0)
            setTitleSelected(mCurrentSelectedTab);
    }

    /**
     * Returns the index of the first tab not flagged hidden, or -1 if all tabs are hidden or the
     * group has none.
     */
    private int getFirstAppearTabIdx() {
        for (int i = 0; i < mCurrentTabMenuGroup.getMenuViewCount(); i++) {
            if (mCurrentTabMenuGroup.getMenuView(i).isHide())
                continue;

            return i;
        }

        return -1;
    }

    /**
     * Fills the space above the menu. For example, on a 1920-pixel-high display at density 3.0 it
     * is 1920 - (int) (3.0 * 245) = 1185 pixels high, and tapping it dismisses the menu.
     */
    private View makeEmptyView() {
        View emptyView;
        emptyView = new View(mContext);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getWindowHeightPixels() - getPixByDip(mTabMenuHeight)));
        emptyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isShowing())
                    dismiss();
            }
        });

        return emptyView;
    }

    /**
     * Fixed 7 dip gap placed above each item's icon.
     */
    private View makeDivideEmptyView() {
        View emptyview = new View(mContext);
        emptyview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getPixByDip(7)));
        return emptyview;
    }

    /**
     * Creates mTabViewCount equal-width titles. Hidden tabs still get a disabled, empty title so
     * positions stay aligned with the bodies. Visible ones get text and a left, middle or right
     * background by position, and every index past 1 uses the right-hand style.
     */
    private LinearLayout makeMenuTitleView() {
        mTabTitleLayout = new LinearLayout(mContext);
        mTabTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                getPixByDip(mTitleViewHeight)));

        for (int i = 0; i < mTabViewCount; i++)
        {
            TextView titleView;
            titleView = new TextView(mContext);
            android.widget.LinearLayout.LayoutParams titlelayoutparam = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            titleView.setLayoutParams(titlelayoutparam);
            // The current group must have at least mTabViewCount tab views, because getMenuView(i)
            // is indexed directly.
            if (mCurrentTabMenuGroup.getMenuView(i).isHide()) {
                titleView.setEnabled(false);
                titleView.setClickable(false);
                titleView.setFocusable(false);
            } else {
                titleView.setTextColor(0xFF434343);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleView.setGravity(Gravity.CENTER);
                titleView.setSingleLine();
                titleView.setOnClickListener(new TitleClickListener());

                switch (i) {
                case 0:
                    titleView.setText(mContext.getResources().getString(R.string.tabmemu_tab1));
                    titleView.setBackgroundResource(R.drawable.menutitle_left_1);
                    break;
                case 1:
                    titleView.setText(mContext.getResources().getString(R.string.tabmemu_tab2));
                    titleView.setBackgroundResource(R.drawable.menutitle_mid_1);
                    break;
                default:
                    titleView.setText(mContext.getResources().getString(R.string.tabmemu_tab3));
                    titleView.setBackgroundResource(R.drawable.menutitle_right_1);
                    break;
                }
            }
            mTabTitleLayout.addView(titleView);
            mTitleViews.add(titleView);
        }

        return mTabTitleLayout;
    }

    /**
     * Creates one vertical body per tab and fills it with rows of mTabViewColumnCount cells. Each
     * cell's view id is the item's menu id, which setMenuItemEnabled and MenuItemClickListener
     * rely on.
     */
    private LinearLayout makeMenuBodyView() {
        mTabBodyLayout = new LinearLayout(mContext);
        mTabBodyLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                 LinearLayout.LayoutParams.MATCH_PARENT));
        mTabBodyLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tabmenu_body_background));

        for (int i = 0; i < mTabViewCount; i++) {
            LinearLayout tabBodyLayout = new LinearLayout(mContext);
            tabBodyLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            tabBodyLayout.setVisibility(View.GONE);
            tabBodyLayout.setOrientation(LinearLayout.VERTICAL);

            mTabBodyLayout.addView(tabBodyLayout);
            mBodyViews.add(tabBodyLayout);

            // Ceiling division: 10 items in 4 columns gives 10 / 4 = 2 plus 1 for the remainder,
            // so 3 rows; in 6 columns it gives 1 + 1 = 2 rows.
            int tabViewItemRows = mCurrentTabMenuGroup.getMenuView(i).getMenuItemCount() / mTabViewColumnCount
                    + ((mCurrentTabMenuGroup.getMenuView(i).getMenuItemCount() % mTabViewColumnCount > 0) ? 1 : 0);
            for (int j = 0; j < tabViewItemRows; j++) {
                LinearLayout linearlayout = new LinearLayout(mContext);
                // With the current settings each row is (180 - 10) / 2 = 85 dip high, using
                // integer division; rows beyond mTabViewRowCount get the same height.
                linearlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        getPixByDip((mBodyViewHeight - 10) / mTabViewRowCount)));
                linearlayout.setPadding(0, getPixByDip(5), 0, 0);

                tabBodyLayout.addView(linearlayout);

                for (int k = 0; k < mTabViewColumnCount; k++) {
                    // The last row may be short; cells stop once the item index reaches the item
                    // count.
                    if (mTabViewColumnCount * j + k >= mCurrentTabMenuGroup.getMenuView(i).getMenuItemCount())
                        break;

                    TabMenuItem tabMenuItemInfo = mCurrentTabMenuGroup.getMenuView(i)
                            .getMenuItem(mTabViewColumnCount * j + k);

                    LinearLayout ll = new LinearLayout(mContext);
                    android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    ll.setLayoutParams(lp);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);
                    // This id is the lookup key for enabling a cell and for dispatching its
                    // clicks.
                    ll.setId(tabMenuItemInfo.getID());
                    ll.setPadding(getPixByDip(3), getPixByDip(10), getPixByDip(3), 0);
                    ll.setOnFocusChangeListener(new MenuitemFocusChangeListener());
                    ll.setOnClickListener(new MenuItemClickListener());
                    ll.setBackgroundResource(R.drawable.tabmenu_item_selector);

                    linearlayout.addView(ll);

                    ImageView iv = new ImageView(mContext);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    iv.setScaleType(ImageView.ScaleType.CENTER);

                    TextView tv = new TextView(mContext);
                    tv.setMaxLines(2);
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(tabMenuItemInfo.getTitle());


                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    // Blank items become empty spacer cells. With no children, and disabled but
                    // clickable, they take up a column and consume touches without calling the
                    // click listener.
                    if (tabMenuItemInfo.isBlank()) {
                        ll.setFocusable(false);
                        ll.setClickable(true);
                        ll.setEnabled(false);
                    } else if (!tabMenuItemInfo.isEnabled()) {
                        ll.setFocusable(false);
                        ll.setClickable(false);
                        ll.setEnabled(false);

                        iv.setBackgroundResource(tabMenuItemInfo.getDisableIcon());
                        tv.setTextColor(0xFF888888);
                        ll.addView(makeDivideEmptyView());
                        ll.addView(iv);
                        ll.addView(tv);
                    } else {
                        ll.setFocusable(true);
                        ll.setClickable(true);
                        ll.setEnabled(true);

                        iv.setBackgroundResource(tabMenuItemInfo.getIcon());
                        tv.setTextColor(0xFF434343);
                        ll.addView(makeDivideEmptyView());
                        ll.addView(iv);
                        ll.addView(tv);
                    }
                }
            }
        }

        return mTabBodyLayout;
    }

    /**
     * Opens the given URI with ACTION_VIEW. When no activity can handle it, it shows a toast and
     * returns false instead of throwing.
     */
    boolean searchMarket(String uri) {
        boolean bSuccess = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.market_unavaliable, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Logs an analytics event off the UI thread. The key is "MENU_" plus the resource entry name
     * of the view id, so an id named menu_share gives "MENU_menu_share". For an Activity context,
     * the activity's local class name is sent as the event value. Failures, such as an id with no
     * resource entry name, are only logged.
     */
    private void sendMenuSelectedCount(final View v) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Context context = mContext;
                    final int id = v.getId();
                    final String idName = context.getResources().getResourceEntryName(id);
                    final String menuKey = "MENU_" + idName;
                    if (context instanceof Activity) {
                        final String activityName = ((Activity) context).getLocalClassName();
                        MobclickAgent.onEvent(context, menuKey, activityName);
                    } else {
                        MobclickAgent.onEvent(context, menuKey);
                    }
                } catch (Exception e) {
                    Log.i("TabMenu", "send menu selected count error");
                }
            }
        }).start();
    }

    /**
     * Clears the guide-finished preference and marks the guide as started from the menu; this runs
     * before the guide screen is launched.
     */
    private void modifyPreferenceValue() {
        PreferenceHelper.putDefPrefSetting(mContext, "pref_key_guide_finished", false);
        PreferenceHelper.putDefPrefSetting(mContext, "pref_key_guide_start_from_menu", true);
    }

    /**
     * Finds which title was tapped by comparing it against mTitleViews and shows that tab; titles
     * of hidden tabs get no listener.
     */
    class TitleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTitleViews.size(); i++) {
                if (mTitleViews.get(i).equals(v)) {
                    mCurrentSelectedTab = i;
                    setTitleSelected(mCurrentSelectedTab);
                    break;
                }
            }
        }
    }

    /**
     * Acts only when the index names a visible tab. It then restyles every visible title and
     * toggles every visible body in one pass, using background set 1, 2 or 3 for the selected
     * position and blue text for the selected title. It needs three tabs in both the group and the
     * view lists, and treats any index above 1 as the third tab; a hidden index leaves the views
     * unchanged.
     */
    private void setTitleSelected(int itemViewIndex) {
        for (int i = 0; i < mTitleViews.size(); i++)
        {
            if (mCurrentTabMenuGroup.getMenuView(i).isHide())
                continue;

            if (i == itemViewIndex) {
                switch (itemViewIndex) {
                case 0:
                    if (!mCurrentTabMenuGroup.getMenuView(0).isHide()) {
                        mTitleViews.get(0).setBackgroundResource(R.drawable.menutitle_left_1);
                        mTitleViews.get(0).setTextColor(0xFF1676AD);
                        mBodyViews.get(0).setVisibility(View.VISIBLE);
                    }

                    if (!mCurrentTabMenuGroup.getMenuView(1).isHide()) {
                        mTitleViews.get(1).setBackgroundResource(R.drawable.menutitle_mid_1);
                        mTitleViews.get(1).setTextColor(0xFF323232);
                        mBodyViews.get(1).setVisibility(View.GONE);
                    }

                    if (!mCurrentTabMenuGroup.getMenuView(2).isHide()) {
                        mTitleViews.get(2).setBackgroundResource(R.drawable.menutitle_right_1);
                        mTitleViews.get(2).setTextColor(0xFF323232);
                        mBodyViews.get(2).setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (!mCurrentTabMenuGroup.getMenuView(0).isHide()) {
                        mTitleViews.get(0).setBackgroundResource(R.drawable.menutitle_left_2);
                        mTitleViews.get(0).setTextColor(0xFF323232);
                        mBodyViews.get(0).setVisibility(View.GONE);
                    }

                    if (!mCurrentTabMenuGroup.getMenuView(1).isHide()) {
                        mTitleViews.get(1).setBackgroundResource(R.drawable.menutitle_mid_2);
                        mTitleViews.get(1).setTextColor(0xFF1676AD);
                        mBodyViews.get(1).setVisibility(View.VISIBLE);
                    }

                    if (!mCurrentTabMenuGroup.getMenuView(2).isHide()) {
                        mTitleViews.get(2).setBackgroundResource(R.drawable.menutitle_right_2);
                        mTitleViews.get(2).setTextColor(0xFF323232);
                        mBodyViews.get(2).setVisibility(View.GONE);
                    }
                    break;
                default:
                    if (!mCurrentTabMenuGroup.getMenuView(0).isHide()) {
                        mTitleViews.get(0).setBackgroundResource(R.drawable.menutitle_left_3);
                        mTitleViews.get(0).setTextColor(0xFF323232);
                        mBodyViews.get(0).setVisibility(View.GONE);
                    }

                    if (!mCurrentTabMenuGroup.getMenuView(1).isHide()) {
                        mTitleViews.get(1).setBackgroundResource(R.drawable.menutitle_mid_3);
                        mTitleViews.get(1).setTextColor(0xFF323232);
                        mBodyViews.get(1).setVisibility(View.GONE);
                    }

                    if (!mCurrentTabMenuGroup.getMenuView(2).isHide()) {
                        mTitleViews.get(2).setBackgroundResource(R.drawable.menutitle_right_3);
                        mTitleViews.get(2).setTextColor(0xFF1676AD);
                        mBodyViews.get(2).setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Focused cells show a grey fill; losing focus removes the background drawable entirely,
     * including the selector set when the cell was built.
     */
    class MenuitemFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackgroundColor(0xFFCCCCCC);
            } else {
                v.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * The menu always closes first, but the item's action runs only when a listener is registered,
     * so with no listener even built-in actions are skipped.
     */
    class MenuItemClickListener implements View.OnClickListener {
        public void onClick(View v) {
            dismiss();

            if (null != mListener) {
                startFixMenu(v);
            }
        }

        /**
         * Handles most ids itself by starting screens or running helpers. It passes check-update,
         * unknown ids and, on the conversation list screen, the view-mode switch to the listener
         * by menu id.
         */
        private void startFixMenu(View v) {

            sendMenuSelectedCount(v);

            // Switches on the tapped cell's view id, which makeMenuBodyView set to the item's menu
            // id.
            switch (v.getId()) {
            case R.id.menu_preference:
                Intent intent = new Intent(mContext, MessagingPreferenceActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.menu_notification:
                mContext.startActivity(new Intent(mContext, NotificationAdvancedSettings.class));
                break;
            case R.id.menu_theme:
                mContext.startActivity(ThemeShop.getLaunchIntent(mContext));
                break;
            case R.id.menu_usual_msg:
                mContext.startActivity(new Intent(mContext, PhraseListActivity.class));
                break;
            case R.id.menu_to_backup:
                mContext.startActivity(new Intent(mContext, BackupActivity.class));
                break;
            case R.id.menu_share:
                CommonLib.shareMe(mContext);
                break;
            case R.id.menu_rating:
                MessageUtils.showRatingDialog(mContext);
                break;
            case R.id.menu_guide:
                {
                    // Preferences are changed before the guide starts, so it opens as a
                    // menu-started guide; CLEAR_TOP removes activities above an existing guide
                    // instance.
                    modifyPreferenceValue();
                    Intent guideIntent = GuideOneActivity.getLaunchIntent(mContext);
                    guideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(guideIntent);
                }
                break;
            case R.id.menu_manage_sim:
                mContext.startActivity(new Intent(mContext, ManageSimMessages.class));
                break;
            case R.id.menu_checkupdate:
                mListener.onMenuItemClick(v.getId());
                break;
            case R.id.menu_focus_caltelix:
                mContext.startActivity(new Intent(mContext, AboutActivity.class));
                break;
            case R.id.menu_to_draft_box:
                LabelUtils.startMessageList(mContext, 4L);
                // When the menu belongs to the undelivered list, that screen is finished after the
                // new list is started.
                if (mContext instanceof UndeliverListActivity) {
                    ((Activity) mContext).finish();
                }
                break;
            case R.id.menu_remove_ads:
                searchMarket("market://details?id=com.caltelix.msg.pro.key1");
                break;
            case R.id.menu_more_apps:
                searchMarket("market://search?q=pub:Example Publisher");
                break;
            case R.id.menu_log_upload:
                MessageUtils.showLogUploadDialog(mContext);
                break;
            case R.id.menu_to_time_message:
                MessageUtils.toScheduleMessage(mContext);
                break;
            case R.id.menu_list_unread:
                MessageUtils.toUnreadMsgList(mContext);
                if (mContext instanceof UndeliverListActivity) {
                    ((Activity) mContext).finish();
                }
                break;
            case R.id.menu_list_undeliver:
                mContext.startActivity(new Intent(mContext, UndeliverListActivity.class));
                // When the menu belongs to a label list screen, that screen is finished after the
                // undelivered list is started.
                if (mContext instanceof LabelMessageListActivity) {
                    ((Activity) mContext).finish();
                }
                break;
            case R.id.menu_mark_as_read:
                // Marks all conversations read only when unread messages exist; either way a toast
                // reports the outcome.
                if (MessageUtils.hasUnReadMsg(mContext)) {
                    Conversation.markAllConversationsAsRead(mContext);
                    Toast.makeText(mContext, R.string.toast_mark_as_read, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.toast_no_unread_msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_applications:
                MobclickAgent.onEvent(mContext, "AD", "AD_MENU", 1);
                MessageUtils.launchAdsList(mContext);
                break;
            case R.id.menu_to_box_mode:
            case R.id.menu_to_conversation_mode:
                // The mode is switched for both ids, and only the conversation list screen is also
                // told through the listener.
                MessageUtils.switchViewMode(mContext);
                if (mContext instanceof ConversationList) {
                    mListener.onMenuItemClick(v.getId());
                }
                break;
            default:
                mListener.onMenuItemClick(v.getId());
                break;
            }
        }
    }

    /**
     * One parsed menu entry. readMenuItem always overwrites the blank and enabled defaults set
     * here, with its own defaults of not blank and enabled, but replaces the title only when one
     * is found.
     */
    private class TabMenuItem {
        private int mID = 0;
        private String mTitle = DEFAULT_TITLE;
        private int mIconRes = 0;
        private int mDisableIconRes = 0;
        private boolean mBlankFlag = true;
        private boolean mEnabledFlag = false;

        public TabMenuItem() {

        }

        public int getID() {
            return mID;
        }

        public int getIcon() {
            return mIconRes;
        }

        public int getDisableIcon() {
            return mDisableIconRes;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isBlank() {
            return mBlankFlag;
        }

        public boolean isEnabled() {
            return mEnabledFlag;
        }

        public void setID(int id) {
            this.mID = id;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public void setIcon(int res) {
            this.mIconRes = res;
        }

        public void setDisableIcon(int res) {
            this.mDisableIconRes = res;
        }

        public void setBlankFlag(boolean blankFlag) {
            this.mBlankFlag = blankFlag;
        }

        public void setEnabledFlag(boolean enabledFlag) {
            this.mEnabledFlag = enabledFlag;
        }
    }

    /**
     * Root view of the menu window. It adds horizontal fling detection for switching tabs and
     * rebuilds its children when the orientation changes.
     */
    private class TabMenuLayout extends LinearLayout {
        private static final int MAJOR_MOVE = 60;
        private GestureDetector mGestureDetector = null;

        public TabMenuLayout(Context context) {
            super(context);

            mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    int dx = (int) (e2.getX() - e1.getX());
                    boolean bPerformed = false;
                    // A fling counts only when it travels more than 60 pixels horizontally and its
                    // horizontal speed exceeds its vertical speed. A rightward fling selects the
                    // previous tab, a leftward one the next.
                    if (Math.abs(dx) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX > 0)
                            onMoveRight();
                        else
                            onMoveLeft();

                        bPerformed = true;
                    }

                    return bPerformed;
                }
            });
        }

        /**
         * The detector sees every event before the children do, so flings that start on item cells
         * still switch tabs; the return value comes only from normal dispatch.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            return super.dispatchTouchEvent(event);
        }

        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }

        /**
         * On an orientation change, the views are rebuilt in place for the new orientation and the
         * window stays shown; any other configuration change delivered here closes the menu.
         */
        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            if (mScreenStatus != newConfig.orientation) {
                mScreenStatus = newConfig.orientation;
                reloadTabMenu();
            } else {
                if (isShowing())
                    dismiss();
            }
        }

        /**
         * Moves to the previous index and stops at 0, so from 0 it stays at 0.
         */
        private void onMoveRight() {
            mCurrentSelectedTab = (mCurrentSelectedTab - 1 >= 0) ? mCurrentSelectedTab - 1 : mCurrentSelectedTab;
            setTitleSelected(mCurrentSelectedTab);
        }

        /**
         * Moves to the next index and stops at mTabViewCount - 1, so with three tabs, 2 stays 2. A
         * hidden target still becomes mCurrentSelectedTab, but setTitleSelected then leaves the
         * views as they were.
         */
        private void onMoveLeft() {
            mCurrentSelectedTab = (mCurrentSelectedTab + 1 < mTabViewCount) ? mCurrentSelectedTab + 1 : mCurrentSelectedTab;
            setTitleSelected(mCurrentSelectedTab);
        }
    }

    /**
     * Holds the tabs for one screen type: type 0 is used in portrait and type 1 otherwise, as
     * chosen by getCurrentSettings.
     */
    private class TabMenuGroup {
        private int mScreenTypeSetting = 0;
        private ArrayList<TabMenuView> mMenuViews = new ArrayList<TabMenuView>();

        public TabMenuGroup() {

        }

        public int getMenuViewCount() {
            return mMenuViews.size();
        }

        public ArrayList<TabMenuView> getMenuViews() {
            return mMenuViews;
        }

        /**
         * Indexes the list directly, so an index outside the parsed tabs throws
         * IndexOutOfBoundsException.
         */
        public TabMenuView getMenuView(int i) {
            return mMenuViews.get(i);
        }

        public int getScreenTypeSettings() {
            return mScreenTypeSetting;
        }

        public void setScreenSettingType(int type) {
            mScreenTypeSetting = type;
        }

        public void addMenuView(TabMenuView tabMenuView) {
            mMenuViews.add(tabMenuView);
        }
    }

    /**
     * One tab: its items in XML order, which gives each item its grid cell, and whether the tab is
     * hidden.
     */
    private class TabMenuView {
        private ArrayList<TabMenuItem> mMenuItems = new ArrayList<TabMenuItem>();
        private boolean mHideFlag = false;

        public TabMenuView() {

        }

        public ArrayList<TabMenuItem> getMenuItems() {
            return mMenuItems;
        }

        public TabMenuItem getMenuItem(int i) {
            return mMenuItems.get(i);
        }

        public int getMenuItemCount() {
            return mMenuItems.size();
        }

        public boolean isHide() {
            return mHideFlag;
        }

        public void addMenuItem(TabMenuItem tabMenuItem) {
            mMenuItems.add(tabMenuItem);
        }

        public void setHideFlag(boolean hideFlag) {
            this.mHideFlag = hideFlag;
        }
    }

    // reading tabmenu xml

    private void readXmlConfig() {
        // Loads the menu XML as a layout resource parser. Parse and I/O errors are printed and
        // leave whatever groups were read so far; the parser is closed whenever one was obtained.
        XmlResourceParser parser = null;

        try {
            parser = mContext.getResources().getLayout(mXmlRes);
            AttributeSet attrs = Xml.asAttributeSet(parser);

            // begin parsing "menu"
            parseMenu(parser, attrs);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null)
                parser.close();
        }
    }

    /**
     * First skips to the root start tag, which must be menu. It then sends tabgroup, tabview and
     * item start tags to the readers, skips everything between an unknown start tag and the next
     * end tag of the same name, and stops at the menu end tag.
     */
    private void parseMenu(XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        String tagName;
        boolean lookingForEndOfUnknownTag = false;
        String unknownTagName = null;

        // This loop will skip to the menu start tag
        do {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (tagName.equals("menu")) {
                    // Go to next for next tag
                    eventType = parser.next();
                    break;
                }

                // These RuntimeExceptions, and the one for an early end of document, are not
                // caught by readXmlConfig and so propagate out of the constructor.
                throw new RuntimeException("Expecting menu, got " + tagName);
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        boolean reachedEndOfMenu = false;
        while (!reachedEndOfMenu) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (lookingForEndOfUnknownTag) {
                    break;
                }
                tagName = parser.getName();
                if (tagName.equals("tabgroup")) {
                    // Tags must arrive in nesting order: a tabview needs an earlier tabgroup, and
                    // an item needs an earlier tabview. Each reader appends to the last element
                    // created, and on an empty list get(size - 1) throws.
                    readTabGroup(attrs);
                } else if (tagName.equals("tabview")) {
                    readTabView(attrs);
                } else if (tagName.equals("item")) {
                    readMenuItem(attrs);
                } else {
                    lookingForEndOfUnknownTag = true;
                    unknownTagName = tagName;
                }

                break;
            case XmlPullParser.END_TAG:
                tagName = parser.getName();
                if (lookingForEndOfUnknownTag && tagName.equals(unknownTagName)) {
                    lookingForEndOfUnknownTag = false;
                    unknownTagName = null;
                } else if (tagName.equals("tabgroup")) {
                    // ignore end tag
                } else if (tagName.equals("tabview")) {
                    // ignore end tag
                } else if (tagName.equals("item")) {
                    // ignore end tag
                } else if (tagName.equals("menu")) {
                    reachedEndOfMenu = true;
                }
                break;
            case XmlPullParser.END_DOCUMENT:
                throw new RuntimeException("Unexpected end of document");
            }

            eventType = parser.next();
        }
    }

    /**
     * Starts a new group; the first attribute of the TabGroup styleable is its screen type, which
     * defaults to 0 (portrait).
     */
    public void readTabGroup(AttributeSet attrs) {
        TabMenuGroup tabMenuGroup = null;

        tabMenuGroup = new TabMenuGroup();

        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TabGroup);

        tabMenuGroup.setScreenSettingType(a.getInt(0, 0));

        mTabMenuGroups.add(tabMenuGroup);

        a.recycle();
    }

    /**
     * Adds a tab to the latest group; the first TabView attribute is the hide flag, which defaults
     * to false.
     */
    public void readTabView(AttributeSet attrs) {
        TabMenuView tabMenuView = null;

        tabMenuView = new TabMenuView();

        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TabView);

        tabMenuView.setHideFlag(a.getBoolean(0, false));

        mTabMenuGroups.get(mTabMenuGroups.size() - 1).addMenuView(tabMenuView);

        a.recycle();
    }

    /**
     * Reads attributes by index in the TabMenuItem styleable: id, title, icon, disabled icon,
     * enabled (default true) and blank (default false). It then appends the item to the last tab
     * of the last group.
     */
    public void readMenuItem(AttributeSet attrs) {
        TabMenuItem tabMenuItem = null;

        tabMenuItem = new TabMenuItem();
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TabMenuItem);

        tabMenuItem.setID(a.getResourceId(0, 0));

        int titleId = a.getResourceId(1, -1);
        // The title string is resolved through the language manager's resources, not the
        // context's. If the lookup fails, the error is logged and the title stays DEFAULT_TITLE.
        Resources res = LanguageManager.getLangResources();
        if (titleId != -1) {
            try {
                tabMenuItem.setTitle(res.getString(titleId));
            } catch(Exception e) {
                Log.d("TabMenu", e.toString());
            }
        }
        tabMenuItem.setIcon(a.getResourceId(2, 0));
        tabMenuItem.setDisableIcon(a.getResourceId(3, 0));
        tabMenuItem.setEnabledFlag(a.getBoolean(4, true));
        tabMenuItem.setBlankFlag(a.getBoolean(5, false));

        mTabMenuGroups.get(mTabMenuGroups.size() - 1)
                .getMenuView(mTabMenuGroups.get(mTabMenuGroups.size() - 1).getMenuViewCount() - 1)
                .addMenuItem(tabMenuItem);

        a.recycle();
    }

    /**
     * Converts dip to pixels by multiplying by the display density and truncating; at density 1.5,
     * 7 dip gives 10 pixels.
     */
    private int getPixByDip(float dipVaule) {
        return (int) (mContext.getResources().getDisplayMetrics().density * dipVaule);
    }

    /**
     * Receives the menu id of check-update, of ids the menu does not handle itself, and of the
     * view-mode switch on the conversation list.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuID);
    }
}
