/*
 * Runs a screen for previewing and editing how a conversation looks. It shows two sample messages
 * in a list and has a bottom drawer holding a menu of settings. Picking a menu entry swaps the
 * menu for one editor panel, which is bound to the matching part of a CustomConfig. When a panel
 * changes a setting, its listener updates that config and then either refreshes the preview rows
 * or repaints the window background. The config is filled from stored custom data if any exists,
 * otherwise from theme defaults, and the back key steps out one level at a time: panel, menu,
 * drawer, screen.
 */
package com.caltelix.msg.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.ui.BaseTitleActivity;
import com.caltelix.msg.ui.CustomChoiceAdapter;
import com.caltelix.msg.ui.MessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns one CustomConfig, which initView rebuilds. The adapter and every listener read
 * that field when they run, so after initView replaces it, later redraws use the new config.
 */
public class CustomUIConvActivity extends BaseTitleActivity {
    /**
     * The sample rows shown in the preview. initView creates a fresh list before init fills it, so
     * this list never holds more than the two messages from setTestMessage.
     */
    private List<TestConMessage> mTest = null;
    private MyConAdapter mAdapter;

    private static Resources mThemeResources = null;

    private ListView mConversationListView;
    ListView mListView;
    LinearLayout mLinearBottomPannel;
    ImageView mShow;
    CustomFontSettingLayout mLinearLeftSubject, mLinearRightSubject,
            mLinearDate;
    CustomBackgroundLayout mLinearBackground;
    CustomColorSettingLayout mLinearLeftBackgroundLayout,
            mLinearRightBackgroundLayout;
    private File mVerticalImageFile;
    private File mHorizontalImageFile;
    /**
     * Holds the settings being edited. Everything that draws the preview reads them back through
     * getters, so it must be assigned before the first setBackground or adapter call.
     */
    private CustomConfig mCustomConfig;
    float mOriginReceiveSubjectSize = 0;
    float mOriginSendSubjectSize = 0;
    ColorStateList mOriginReceiveSubjectColor = null;
    ColorStateList mOriginSendSubjectColor = null;
    Typeface mOriginReceiveSubjectType = null;
    Typeface mOriginSendSubjectType = null;
    private OnSettingChangedListener mFontSettingChangedListener = null;
    private OnSettingChangedListener mBackgroundSettingChangedListener = null;
    private OnSettingChangedListener mReceivedBackgroundSettingChangedListener = null;
    private OnSettingChangedListener mSentBackgroundSettingChangedListener = null;

    /**
     * True while an editor panel replaces the settings menu in the drawer. The back key and the
     * drawer toggle use it to decide whether to bring the menu back.
     */
    boolean mIsClickOnItem = false;
    /**
     * Index of the editor panel currently shown, using the same numbering as the menu (0 to 5).
     * The starting value 40 matches no case in whichToGone, so the first menu click hides nothing.
     */
    int mWhichShow = 40;
    String name[];
    String mainList[];

    /**
     * Menu click handler. For entries 0 to 5 it loads that panel with the config's own setting
     * object, hides the menu list and the previous panel, shows the new one, and records its index
     * in mWhichShow. Entry 6 asks before resetting everything.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> p, View v, int index, long id) {
            mIsClickOnItem = true;
            switch (index) {
            case 0:
                // The background panel also gets the two crop target files from init, one for each
                // screen orientation.
                mLinearBackground.setSettingData(
                        mCustomConfig.mBackgroundSetting, mVerticalImageFile,
                        mHorizontalImageFile);

                // This order matters: whichToGone must run before mWhichShow is overwritten,
                // because it hides the panel recorded by the previous click.
                setListViewGone();
                whichToGone(mWhichShow);
                mLinearBackground.setVisibility(View.VISIBLE);
                mWhichShow = 0;
                // Only the background entry repaints the window straight away, so the preview
                // matches the data just loaded into the panel.
                setBackground();
                break;
            case 1:
                mLinearLeftBackgroundLayout
                        .setColorSettingData(mCustomConfig.mLeftBackgroundSetting);
                setListViewGone();
                whichToGone(mWhichShow);
                mLinearLeftBackgroundLayout.setVisibility(View.VISIBLE);
                mWhichShow = 1;
                break;
            case 2:
                mLinearRightBackgroundLayout
                        .setColorSettingData(mCustomConfig.mRightBackgroundSetting);
                setListViewGone();
                whichToGone(mWhichShow);
                mLinearRightBackgroundLayout.setVisibility(View.VISIBLE);
                mWhichShow = 2;
                break;
            case 3:
                mLinearLeftSubject
                        .setFontSettingData(mCustomConfig.mLeftSubjectFontSetting);
                setListViewGone();
                whichToGone(mWhichShow);
                mLinearLeftSubject.setVisibility(View.VISIBLE);
                mWhichShow = 3;
                break;
            case 4:
                mLinearRightSubject
                        .setFontSettingData(mCustomConfig.mRightSubjectFontSetting);
                setListViewGone();
                whichToGone(mWhichShow);
                mLinearRightSubject.setVisibility(View.VISIBLE);
                mWhichShow = 4;
                break;
            case 5:
                mLinearDate
                        .setFontSettingData(mCustomConfig.mDateFontSetting);
                setListViewGone();
                whichToGone(mWhichShow);
                mLinearDate.setVisibility(View.VISIBLE);
                mWhichShow = 5;
                break;
            case 6:
                // Reset confirmation. Cancel does nothing; OK clears the stored custom data and
                // rebuilds the whole screen from theme defaults.
                final AlertDialog.Builder builder = new AlertDialog.Builder(CustomUIConvActivity.this);
                builder.setMessage(R.string.reset_custom_config_message);
                builder.setTitle(R.string.reset_custom_config);

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the stored data makes isEmpty true, so the initView call below
                        // takes the theme path in initCustomConfig.
                        CustomUIManager.getBubbleListInstance().resetConfigData();
                        CustomUIManager.setCurrentCustom(2, "");
                        setBackground();
                        // Each editor panel is put back to its default values separately, because
                        // they keep their own widget state apart from the config.
                        mLinearBackground.setDefault();
                        mLinearDate.setSeekBarDefault();
                        mLinearLeftSubject.setSeekBarDefault();
                        mLinearRightSubject.setSeekBarDefault();
                        mLinearLeftBackgroundLayout.setDefault();
                        mLinearRightBackgroundLayout.setDefault();

                        // Setting the adapter again makes the list rebuild its rows instead of
                        // reusing ones styled with the old settings.
                        mConversationListView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();

                        setAvatarCustomSize();
                        // initView runs last. It creates a new config, a new adapter and new
                        // listeners, replacing the objects used a few lines above.
                        initView();
                    }
                });
                builder.show();
                break;
            }
        }
    };

    /**
     * Switches the preview between bubble and plain layouts by storing the flag in the config and
     * setting the adapter again, so the rows are inflated anew.
     */
    View.OnClickListener onConversationModelistener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.not_bubble_mode:
                mCustomConfig.setBubbleMode(false);
                mConversationListView.setAdapter(mAdapter);
                break;
            case R.id.bubble_mode:
                mCustomConfig.setBubbleMode(true);
                mConversationListView.setAdapter(mAdapter);
                break;
            }
        }
    };

    /**
     * Toggles the settings drawer and swaps the arrow image to match the new state.
     */
    View.OnClickListener show = new View.OnClickListener() {
        public void onClick(View v) {
            // When the drawer opens, the menu list is shown only if no editor panel was open. If a
            // panel was open, it stays on screen instead of the menu.
            if (true == isBottomPannelGone()) {
                findViewById(R.id.bottom_pannel).setVisibility(View.VISIBLE);
                if (!mIsClickOnItem) {
                    mListView.setVisibility(View.VISIBLE);
                    mIsClickOnItem = false;
                }
                mShow.setBackgroundResource(R.drawable.custom_popdown_line);
            } else {
                // Closing the drawer leaves mIsClickOnItem and the panel visibility as they are,
                // so reopening it returns to the same panel.
                findViewById(R.id.bottom_pannel).setVisibility(View.GONE);
                mShow.setBackgroundResource(R.drawable.custom_pop_up_line);
            }
            return;
        }
    };

    /**
     * setContentView has to run before initView, because init looks up every widget by id in that
     * layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, once the activity has its resources; initView's adapters use them.
        name = getResources().getStringArray(R.array.custom_avatar_size);
        mainList = getResources().getStringArray(R.array.custom_conversation_setting_list);
        setContentView(R.layout.custom_conversation_layout);
        initView();
    }

    /**
     * Builds the screen state. The sample list must exist before init, since init's setTestMessage
     * adds to it, and the config must exist before setBackground and the adapter read it.
     */
    private void initView() {
        mTest = new ArrayList<TestConMessage>();
        mThemeResources = PackageResources.getInstance();

        // Looks up widgets and wires the panel listeners. The listeners capture the activity, not
        // the config, so they pick up whichever config initView assigns next.
        init();

        setTitleView();
        setBottomPannel();

        // mCustomConfig is assigned before initCustomConfig because both loaders call
        // setIsUserDefined on the field rather than on their parameter.
        mCustomConfig = new CustomConfig();
        initCustomConfig(mCustomConfig);

        setBackground();

        // The adapter reads the bubble or plain mode once, when it is built, so a new adapter is
        // needed for a mode change to take effect.
        mAdapter = new MyConAdapter(this, mTest);
        mConversationListView.setAdapter(mAdapter);
        // The drawer menu shows the entries from the custom_conversation_setting_list array. Their
        // order has to match the case numbers in the click handler.
        mListView.setAdapter(new CustomChoiceAdapter(this, mainList));
        mListView.setOnItemClickListener(listener);
        ThemeManager.applyCustomManageListView(mListView);
    }

    /**
     * Chooses the source of the starting values. If no stored custom data exists, the config gets
     * theme defaults; otherwise it gets the saved values.
     */
    private void initCustomConfig(CustomConfig customConfig) {
        if (CustomUIManager.getBubbleListInstance().isEmpty()) {
            initConfigFromTheme(customConfig);
        } else {
            initConfigFromCustomFile(customConfig);
        }
    }

    /**
     * Only the two subject fonts and the date font are set here. The background and bubble colour
     * settings keep whatever state a new CustomConfig gives them.
     */
    private void initConfigFromTheme(CustomConfig customConfig) {
        int dateFontType = 0;
        // getDimension returns pixels, which matches the COMPLEX_UNIT_PX used when the adapter
        // applies these sizes.
        float dateFontSize = getResources().getDimension(
                R.dimen.bubble_comment_text_size);
        String dateFontColor = UIConfig
                .getInstance()
                .getString(
                        UIConfig.getConfigResStringByResID(R.color.bubble_text_comment));
        int subjectFontType = 0;
        float subjectFontSize = getResources().getDimension(
                R.dimen.bubble_content_text_size);
        String leftFontColor = UIConfig.getInstance().getString(
                UIConfig.getConfigResStringByResID(R.color.bubble_left_text));
        String rightFontColor = UIConfig.getInstance().getString(
                UIConfig.getConfigResStringByResID(R.color.bubble_right_text));
        customConfig.mLeftSubjectFontSetting.init(
                "system",
                "DEFAULT", subjectFontType,
                subjectFontSize, leftFontColor);
        customConfig.mRightSubjectFontSetting.init(
                "system",
                "DEFAULT", subjectFontType,
                subjectFontSize, rightFontColor);
        customConfig.mDateFontSetting.init(
                "system",
                "DEFAULT", dateFontType, dateFontSize,
                dateFontColor);
        // Marks the config as coming from the theme rather than from saved custom data.
        mCustomConfig.setIsUserDefined(false);
    }

    /**
     * Reads every stored key and passes the values into the config's sub-settings. The landscape
     * and portrait background drawables come straight from fields on the stored instance, not from
     * the image paths.
     */
    private void initConfigFromCustomFile(CustomConfig customConfig) {
        boolean isImageBg = CustomUIManager.getBubbleListInstance().getBoolean(
                "is_image_bg");
        String bgLand = CustomUIManager.getBubbleListInstance().getString("bg_image_landscape");
        String bgPort = CustomUIManager.getBubbleListInstance().getString("bg_image_portail");
        String bgColor = CustomUIManager.getBubbleListInstance().getString("bg_color");
        String leftFontCollection = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_received_subject_font_collection");
        String leftFontFamily = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_received_subject_font_family");
        int leftFontType = CustomUIManager.getBubbleListInstance().getInt(
                "bubble_list_view_received_subject_font_type");
        float leftFontSize = CustomUIManager.getBubbleListInstance().getFloat(
                "bubble_list_view_received_subject_font_size");
        String leftFontColor = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_received_subject_font_color");
        String leftBubbleColor = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_received_subject_background_color");

        String dateFontCollection = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_date_font_collection");
        String dateFontFamily = CustomUIManager.getBubbleListInstance()
                .getString("bubble_list_view_date_font_family");
        int dateFontType = CustomUIManager.getBubbleListInstance().getInt(
                "bubble_list_view_date_font_type");
        float dateFontSize = CustomUIManager.getBubbleListInstance().getFloat(
                "bubble_list_view_date_font_size");
        String dateFontColor = CustomUIManager.getBubbleListInstance()
                .getString("bubble_list_view_date_font_color");

        String rightFontCollection = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_sent_subject_font_collection");
        String rightFontFamily = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_sent_subject_font_family");
        int rightFontType = CustomUIManager.getBubbleListInstance().getInt(
                "bubble_list_view_sent_subject_font_type");
        float rightFontSize = CustomUIManager.getBubbleListInstance().getFloat(
                "bubble_list_view_sent_subject_font_size");
        String rightFontColor = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_sent_subject_font_color");
        String rightBubbleColor = CustomUIManager.getBubbleListInstance()
                .getString(
                        "bubble_list_view_sent_subject_background_color");


        CustomUIManager.getBubbleListInstance().getInt("avatar_size");
        CustomUIManager.getBubbleListInstance().getBoolean("bubble_list_view_is_bubble");
        Drawable landBgDrawable = CustomUIManager.getBubbleListInstance().mLandBgDrawale;
        Drawable portBgDrawable = CustomUIManager.getBubbleListInstance().mPortBgDrawale;

        // The background setting receives both the image paths and the drawables already loaded
        // for them, along with the flag choosing image or colour.
        customConfig.mBackgroundSetting.init(isImageBg, bgColor, bgLand, bgPort, landBgDrawable, portBgDrawable);
        customConfig.mLeftSubjectFontSetting.init(leftFontCollection,
                leftFontFamily, leftFontType, leftFontSize, leftFontColor);
        customConfig.mRightSubjectFontSetting.init(rightFontCollection,
                rightFontFamily, rightFontType, rightFontSize, rightFontColor);
        customConfig.mDateFontSetting.init(dateFontCollection, dateFontFamily,
                dateFontType, dateFontSize, dateFontColor);
        customConfig.mLeftBackgroundSetting.init(leftBubbleColor);
        customConfig.mRightBackgroundSetting.init(rightBubbleColor);
        // Marks the config as coming from saved custom data.
        mCustomConfig.setIsUserDefined(true);
    }

    /**
     * Paints the activity's content view from the config. It does nothing if that view is null.
     */
    private void setBackground() {
        View layoutView = mContentView;
        if (null != layoutView) {
            // With an image background, the image for the current orientation is used. If that
            // orientation's path fails isValidValue, the current background is left unchanged
            // rather than cleared.
            if (mCustomConfig.isImageBackground()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (CustomUIConfig.isValidValue(mCustomConfig
                            .getBackgroundHorizontalImagePath())) {
                        layoutView
                                .setBackgroundDrawable(mCustomConfig
                                        .getHorizontalDrawable());
                    }
                } else {
                    if (CustomUIConfig.isValidValue(mCustomConfig
                            .getBackgroundVerticImagePath())) {
                        layoutView.setBackgroundDrawable(mCustomConfig
                                .getVerticImageDrawable());
                    }
                }
            } else {
                // With a colour background, a valid colour string wins. Otherwise the theme's
                // window background is applied, so clearing a colour restores the theme look.
                if (CustomUIConfig.isValidValue(mCustomConfig
                        .getBackgroundColorString())) {
                    layoutView.setBackgroundColor(mCustomConfig
                            .getBackgroundColor());
                } else {
                    ThemeManager.applyWindowViewBackground(layoutView);
                }
            }
        }
    }

    /**
     * The avatar is square. The configured size is the avatar-size choice (0 small, 1 normal,
     * 2 none), turned into pixels as the list preview does.
     */
    private void setAvatarCustomSize() {
		ImageView customView = MessageUtils.getCustomConAvatarView(this);
		// Builds a fresh avatar view, sizes it from the config's avatar-size value, and puts it in
		// place of the title bar's left view.
		customView.setLayoutParams(MessageUtils.getAvatarLayoutParams(mCustomConfig.getAvatarSize(), customView));
		setLeftTitleView(customView);
    }

    /**
     * Hides the editor panel with the given menu index. Any other index, such as the starting 40,
     * falls through to default and hides nothing.
     */
    private void whichToGone(int which) {
        switch (which) {
        case 0:
            mLinearBackground.setVisibility(View.GONE);
            break;
        case 1:
            mLinearLeftBackgroundLayout.setVisibility(View.GONE);
            break;
        case 2:
            mLinearRightBackgroundLayout.setVisibility(View.GONE);
            break;
        case 3:
            mLinearLeftSubject.setVisibility(View.GONE);
            break;
        case 4:
            mLinearRightSubject.setVisibility(View.GONE);
            break;
        case 5:
            mLinearDate.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Hides the drawer menu so only the chosen editor panel shows below the arrow.
     */
    private void setListViewGone() {
        if (mListView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Every activity result goes to the background panel, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLinearBackground.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must run after setContentView, since every widget here is found by id. It also fills the
     * sample list, so mTest must already exist.
     */
    private void init() {
        setTestMessage();
        mListView = (ListView) findViewById(R.id.listview);
        mLinearBottomPannel = (LinearLayout) findViewById(R.id.bottom_pannel);
        // The drawer's height is set by CustomUIManager rather than left to the layout.
        CustomUIManager.setBottomPannelHeight(mLinearBottomPannel);
        mShow = (ImageView) findViewById(R.id.show);
        mShow.setOnClickListener(show);

        // Separate crop files are used for portrait and landscape images. They are handed to the
        // background panel whenever its menu entry is picked.
        mVerticalImageFile = CustomUIManager.getCropBgFile(this,
                "conversation_vetical.jpg");
        mHorizontalImageFile = CustomUIManager.getCropBgFile(this,
                "conversation_horizontal.jpg");
        // default condition
        mShow.setBackgroundResource(R.drawable.custom_popdown_line);
        mConversationListView = (ListView) findViewById(R.id.conversation_list);
        mLinearLeftSubject = (CustomFontSettingLayout) findViewById(R.id.custom_receive_subject_setting);
        mLinearRightSubject = (CustomFontSettingLayout) findViewById(R.id.custom_send_subject_setting);
        mLinearDate = (CustomFontSettingLayout) findViewById(R.id.custom_date_setting);
        mLinearLeftBackgroundLayout = (CustomColorSettingLayout) findViewById(R.id.custom_receive_background_setting);
        mLinearRightBackgroundLayout = (CustomColorSettingLayout) findViewById(R.id.custom_send_background_setting);
        mLinearBackground = (CustomBackgroundLayout) findViewById(R.id.background_setting);

        // Font panels edit the setting objects they were given from the config, so this listener
        // only has to redraw the preview rows.
        mFontSettingChangedListener = new OnSettingChangedListener() {
            public void onSettingChanged() {
                Log.d("BaseTitleActivity", "mFontSettingChangedListener");
                mAdapter.notifyDataSetChanged();
            }
        };

        // The background panel's changes show up by repainting the window; the list rows are left
        // alone.
        mBackgroundSettingChangedListener = new OnSettingChangedListener() {
            public void onSettingChanged() {
                setBackground();
            }
        };
        // Colour panels work differently from font panels: the chosen colour string is copied from
        // the panel into the config first, and only then are the rows redrawn.
        mReceivedBackgroundSettingChangedListener = new OnSettingChangedListener() {
            public void onSettingChanged() {
                mCustomConfig
                        .setReceivedBackgroundColorString(mLinearLeftBackgroundLayout
                                .getColorSettingData().getColorString());
                mAdapter.notifyDataSetChanged();
            }
        };
        mSentBackgroundSettingChangedListener = new OnSettingChangedListener() {
            public void onSettingChanged() {
                mCustomConfig
                        .setSentBackgroundColorString(mLinearRightBackgroundLayout
                                .getColorSettingData().getColorString());
                mAdapter.notifyDataSetChanged();
            }
        };

        // One shared listener serves all three font panels, because each change needs the same
        // full list refresh.
        mLinearLeftSubject
                .setOnSettingChangedListener(mFontSettingChangedListener);
        mLinearRightSubject
                .setOnSettingChangedListener(mFontSettingChangedListener);
        mLinearDate.setOnSettingChangedListener(mFontSettingChangedListener);

        mLinearLeftBackgroundLayout
                .setOnSettingChangedListener(mReceivedBackgroundSettingChangedListener);
        mLinearRightBackgroundLayout
                .setOnSettingChangedListener(mSentBackgroundSettingChangedListener);
        mLinearBackground
                .setOnSettingChangedListener(mBackgroundSettingChangedListener);
    }

    /**
     * Looks up the drawer by id each time, so the answer follows its live visibility.
     */
    boolean isBottomPannelGone() {
        return View.GONE == findViewById(R.id.bottom_pannel).getVisibility();

    }

    private View mBottomPanel;
    private ImageView mSendButton;
    private ImageView mEmojiButtom;
    private EditText mEditText;

    /**
     * Styles the message input bar. R.id.bottom_panel is a different view from the settings drawer
     * R.id.bottom_pannel.
     */
    private void setBottomPannel() {
        mBottomPanel = findViewById(R.id.bottom_panel);
        mSendButton = (ImageView) findViewById(R.id.send_button);
        mEmojiButtom = (ImageView) findViewById(R.id.showtab);
        mEditText = (EditText) findViewById(R.id.embedded_text_editor);
        // set send button
        mSendButton.setBackgroundResource(R.drawable.btn_send_df);
        // set emoji button
        mEmojiButtom.setBackgroundResource(R.drawable.btn_attach_df);
        // set bottom panel background
        ThemeManager.applyBottomPanel(mBottomPanel);

        // set edit text
        ThemeManager.applyTextEditor(mEditText);
    }

    /**
     * Fills the title bar with an avatar on the left, a call button on the right and the screen
     * title. The two numbers are passed to setTitle unchanged.
     */
    private void setTitleView() {
        // set Left contact_avatar view
        ImageView view = MessageUtils.getCustomConAvatarView(this);
        setLeftTitleView(view);

        // set Right call button
        View rightView = MessageUtils.getTitleCustomConMenuCall(this);
        addRightTitleView(rightView);

        // set title
        setTitle(getString(R.string.custom_conversation_title),
                19,
                18);
    }

    /**
     * Handles back in stages. If the drawer is hidden, the screen finishes, or a save prompt
     * appears when the config reports changes. If the menu is showing, the drawer closes. If a
     * panel is open, the menu comes back in its place.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (View.GONE == findViewById(R.id.bottom_pannel).getVisibility()) {
                // IsChange on the config decides whether leaving needs the save dialog, which gets
                // the config and the value 2.
                if (mCustomConfig.IsChange() == false) {
                    finish();
                } else {
                    MessageUtils.showSaveConfigDialog(this,
                            2, mCustomConfig);
                }
            }
            // This check runs even after the branch above. With the drawer already hidden and the
            // menu list still marked visible, it sets the drawer to GONE again and resets the
            // arrow.
            if (mListView.getVisibility() == View.VISIBLE) {
                findViewById(R.id.bottom_pannel).setVisibility(View.GONE);
                mShow.setBackgroundResource(R.drawable.custom_pop_up_line);
            } else {
                // Reached only when the menu is hidden, meaning an editor panel replaced it. The
                // panel is hidden and the menu shown again, which undoes the last item click.
                if (true == mIsClickOnItem) {
                    whichToGone(mWhichShow);
                    mListView.setVisibility(View.VISIBLE);
                    mIsClickOnItem = false;
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Caches the row's text views through setTag. In bubble rows mContact is never set, so it
     * stays null.
     */
    class ViewHolder {
        TextView mContact;
        TextView mSubject;
        TextView mDate;
    }

    // test conversation message
    private void setTestMessage() {
        // Builds the two preview messages from string resources. The first is drawn on the left
        // (received) and the second on the right (sent), so both sides of every setting can be
        // seen.
        String date1, subject1, contact1;
        date1 = getResources().getString(R.string.custom_test_date1);
        subject1 = getResources().getString(R.string.custom_test_subject1);
        contact1 = getResources().getString(R.string.custom_test_from1);
        TestConMessage one = new TestConMessage(date1, subject1, contact1, true);

        date1 = getResources().getString(R.string.custom_test_date2);
        subject1 = getResources().getString(R.string.custom_test_subject2);
        contact1 = getResources().getString(R.string.custom_test_from2);
        TestConMessage two = new TestConMessage(date1, subject1, contact1, false);

        mTest.add(one);
        mTest.add(two);
    }

    /**
     * One preview row. isLeft picks the received (left) or sent (right) styling in the adapter.
     */
    class TestConMessage {
        String date, subject, contact;
        boolean isLeft;

        public TestConMessage(String date, String subject, String contact,
                boolean isLeft) {
            this.date = date;
            this.subject = subject;
            this.contact = contact;
            this.isLeft = isLeft;
        }
    }

    /**
     * Draws the sample messages using the current config, laying each theme style down first and
     * the custom values over it.
     */
    class MyConAdapter extends BaseAdapter {
        /**
         * Read once when the adapter is built. Later mode changes need a new adapter or a rebuilt
         * list to take effect.
         */
        private boolean mIsBubbleMode = MessageUtils
                .isBubbleView(CustomUIConvActivity.this);
        List<TestConMessage> mData;
        private LayoutInflater mInflater;

        public MyConAdapter(Context context, List<TestConMessage> data) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates the bubble or plain layout on first use and reuses the holder after that. Each
         * call then reapplies all styling, so reused rows never keep the previous row's colours or
         * side.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view is assumed to match the current mode. This holds because a new
            // adapter is set, or the same one set again, whenever the mode changes.
            if (convertView == null) {
                if (mIsBubbleMode) {
                    convertView = mInflater
                            .inflate(R.layout.custom_message_list_item_bubble,
                                    parent, false);
                    holder = new ViewHolder();
                    holder.mSubject = (TextView) convertView
                            .findViewById(R.id.text_view);
                    holder.mDate = (TextView) convertView
                            .findViewById(R.id.timestamp);
                    convertView.setTag(holder);
                } else {
                    convertView = mInflater.inflate(
                            R.layout.custom_message_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.mSubject = (TextView) convertView
                            .findViewById(R.id.text_view);
                    holder.mDate = (TextView) convertView
                            .findViewById(R.id.timestamp);
                    holder.mContact = (TextView) convertView
                            .findViewById(R.id.contact);
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mDate.setText(mData.get(position).date);
            holder.mSubject.setText(mData.get(position).subject);

            boolean isLeft = mData.get(position).isLeft;
            // Bubble rows line up left or right by padding. Plain rows show the contact name
            // instead, styled like the date.
            if (mIsBubbleMode) {
                setItemBackground(convertView, isLeft);
            } else {
                holder.mContact.setText(mData.get(position).contact);
                ThemeManager.applyBubbleDateText(holder.mContact);
                setDate(holder.mContact);
            }
            // Both layouts must contain a view with id mms_layout_bubble, since it is found by id
            // for every row.
            LinearLayout mmsLayout = (LinearLayout) convertView
                    .findViewById(R.id.mms_layout_bubble);
            // The theme background goes on first so setBubbleBgColor can replace it. If no valid
            // custom colour is set, the theme bubble stays.
            ThemeManager.applyBubbleBg(mmsLayout, isLeft);

            ThemeManager.applyBubbleText(holder.mSubject, isLeft);
            ThemeManager.applyBubbleDateText(holder.mDate);
            // The theme text styles come before these calls so the custom values win over them.
            setBubbleBgColor(mmsLayout, isLeft);
            setSubject(holder.mSubject, isLeft);
            setDate(holder.mDate);

            return convertView;

        }

        /**
         * Tints the matching bubble drawable with the side's configured colour. A new drawable is
         * fetched for each row, and nothing changes unless the colour string is valid.
         */
        private void setBubbleBgColor(LinearLayout mmsLayout, boolean isLeft) {
            if (isLeft) {

                if (CustomUIConfig.isValidValue(mCustomConfig
                        .getLeftBackgroundColorString())) {
                    Drawable localDrawable = getResources().getDrawable(
                            R.drawable.chat_bubble_left_df);
                    // MULTIPLY blends the configured colour with the drawable's own pixels, so the
                    // bubble's shape and shading stay visible under the tint.
                    Mode localMode = PorterDuff.Mode.MULTIPLY;
                    localDrawable
                            .setColorFilter(
                                    mCustomConfig.getLeftBackgroundColor(),
                                    localMode);

                    mmsLayout.setBackgroundDrawable(localDrawable);
                }

            } else {
                if (CustomUIConfig.isValidValue(mCustomConfig
                        .getRightBackgroundColorString())) {
                    Drawable localDrawable = getResources().getDrawable(
                            R.drawable.chat_bubble_right_df);
                    Mode localMode = PorterDuff.Mode.MULTIPLY;
                    localDrawable.setColorFilter(
                            mCustomConfig.getRightBackgroundColor(), localMode);

                    mmsLayout.setBackgroundDrawable(localDrawable);
                }
            }
        }

        /**
         * Applies the date font settings one by one. Each one is skipped unless it is valid or
         * non-null, so the theme value remains for anything unset.
         */
        private void setDate(TextView date) {
            if (CustomUIConfig.isValidValue(mCustomConfig
                    .getDateFontColorString())) {
                date.setTextColor(mCustomConfig.getDateFontColor());
            }
            // The float size is cast to int before the check, so 14.5 px is checked as 14, but the
            // full 14.5 is what gets applied.
            if (CustomUIConfig.isValidValue((int) mCustomConfig
                    .getDateFontSize())) {
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mCustomConfig.getDateFontSize());
            }
            // The typeface is set before the style because the style call builds on whatever
            // typeface the view currently has. Reversing them would lose the style.
            if (mCustomConfig.getDateFontTypeface() != null) {
                date.setTypeface(mCustomConfig.getDateFontTypeface());
            }
            if (CustomUIConfig
                    .isValidValue(mCustomConfig.getDateFontType())) {
                date.setTypeface(date.getTypeface(),
                        mCustomConfig.getDateFontType());
            }
        }

        /**
         * Does the same work as setDate for the message text, using the left (received) or right
         * (sent) subject settings depending on the row's side.
         */
        private void setSubject(TextView subject, boolean isLeft) {
            if (isLeft) {
                if (CustomUIConfig.isValidValue(mCustomConfig
                        .getLeftSubjectFontColorString())) {
                    subject.setTextColor(mCustomConfig
                            .getLeftSubjectFontColor());
                }
                if (CustomUIConfig.isValidValue((int) mCustomConfig
                        .getLeftSubjectFontSize())) {
                    subject.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mCustomConfig.getLeftSubjectFontSize());
                }
                if (mCustomConfig.getLeftSubjectFontTypeFace() != null) {
                    subject.setTypeface(mCustomConfig
                            .getLeftSubjectFontTypeFace());
                }
                if (CustomUIConfig
                        .isValidValue(mCustomConfig.getLeftSubjectFontType())) {
                    subject.setTypeface(subject.getTypeface(),
                            mCustomConfig.getLeftSubjectFontType());
                }
            } else {
                if (CustomUIConfig.isValidValue(mCustomConfig
                        .getRightSubjectFontColorString())) {
                    subject.setTextColor(mCustomConfig
                            .getRightSubjectFontColor());
                }
                if (CustomUIConfig.isValidValue((int) mCustomConfig
                        .getRightSubjectFontSize())) {
                    subject.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mCustomConfig.getRightSubjectFontSize());
                }
                if (mCustomConfig.getRightSubjectFontTypeFace() != null) {
                    subject.setTypeface(mCustomConfig
                            .getRightSubjectFontTypeFace());
                }
                if (CustomUIConfig
                        .isValidValue(mCustomConfig.getRightSubjectFontType())) {
                    subject.setTypeface(subject.getTypeface(),
                            mCustomConfig.getRightSubjectFontType());
                }
            }
        }

        /**
         * Moves the bubble to its side of the row. The side it belongs on gets no padding, and the
         * opposite side gets a fixed gap.
         */
        private void setItemBackground(View convertView, boolean isLeft) {
            LinearLayout mmsLayoutParent = (LinearLayout) convertView
                    .findViewById(R.id.mms_layout_view_parent);
            // 30 dp is turned into pixels for the current screen. A received row is padded on the
            // right, so its bubble sits against the left edge.
            int padding = CommonLib.getPixByDip(30.0F);
            if (isLeft) {
                mmsLayoutParent.setPadding(0, 0, padding, 0);
                mmsLayoutParent.setGravity(Gravity.LEFT);
            } else {
                mmsLayoutParent.setPadding(padding, 0, 0, 0);
                mmsLayoutParent.setGravity(Gravity.RIGHT);
            }
        }
    }
}
