/*
 * Builds a live preview screen for customizing how the conversation list looks: two sample rows
 * drawn by MyAdapter, with the settings in a bottom panel. onCreate loads the option arrays.
 * initView then finds the views and fills mCustomConfig from the stored list config or from theme
 * values, then applies the background, divider and rows. Choosing an entry in the main settings
 * list hides that list and shows one editor panel; mWhichShow and mIsClickOnItem track which
 * editor is open. Each editor gets a setting object held by mCustomConfig and calls back a
 * listener that redraws the preview. The back key walks back from an open editor to the list, then
 * hides the panel, and finally finishes or asks to save when the config has changed.
 */
package com.caltelix.msg.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.ui.BaseThemeListActivity;
import com.caltelix.msg.ui.CustomChoiceAdapter;
import com.caltelix.msg.ui.MessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomUIListActivity extends BaseThemeListActivity{

	private View mCustomTitleBar;
	private ListView mListConversation;
	/**
	 * Holds the settings being previewed; initView replaces it with a fresh object each time it
	 * runs, including after a reset.
	 */
	private CustomConfig mCustomConfig;	
	ListView mListView;
	ListView mHeadSetting;
	ImageView mShow;
	CustomBackgroundLayout mLinearBackground;//背景
	CustomFontSettingLayout  mLinearSubject;//主题
	CustomFontSettingLayout mLinearContact;//联系人
	CustomFontSettingLayout mLinearDate;//日期
	CustomColorSettingLayout mLinearDivider;//分割线
	LinearLayout mLinearBottomPannel;
	MyAdapter mAdapter;

    private OnSettingChangedListener mFontSettingChangedListener = null;
    private OnSettingChangedListener mDividerSettingChangedListener = null;
    private OnSettingChangedListener mBackgroundSettingChangedListener = null;
    private File mVerticalImageFile;
    private File mHorizontalImageFile; 
	/**
	 * Sample rows for the preview; initView recreates this list so a second run after a reset does
	 * not add the two samples twice.
	 */
	private List<TestMessage> mTest; 
	/**
	 * Index of the visible editor panel, 0 to 5, matching the main list positions. The start value
	 * 40 matches no case in whichToGone, so opening the first panel hides nothing.
	 */
	int mWhichShow = 40;
	/**
	 * Set when an entry of either settings list is tapped. The back key and the show button use it
	 * to tell whether an editor panel is open rather than the main list.
	 */
	boolean mIsClickOnItem = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadList = getResources().getStringArray(R.array.custom_avatar_size);
		mMainList = getResources().getStringArray(R.array.custom_inbox_setting_list);
		// The layout must be set before initView, since every findViewById there looks in it.
		setContentView(R.layout.custom_layout_config);
		initView();
	}

	/**
	 * Order matters here. init binds the views and listeners. The config must be filled before
	 * setBackground and setListDivider read it. The samples are added before the adapter is built,
	 * because nothing notifies the adapter afterwards. The reset dialog calls this again to
	 * rebuild the whole preview.
	 */
	private void initView() {
		mTest = new ArrayList<TestMessage>();
		setTitleView();
		init();
		mListConversation = (ListView) findViewById(R.id.list_conversation);
		mCustomConfig = new CustomConfig();
		initCustomConfig(mCustomConfig);
		setBackground();
		setListDivider(mListConversation);//实现分割线颜色改变
		setTestMessage();
		mAdapter = new MyAdapter(this,mTest);
		mListConversation.setAdapter(mAdapter);
		ThemeManager.applyBaseDeleteListView(mListConversation);
		mListView.setAdapter(new CustomChoiceAdapter(this, mMainList));
		mListView.setOnItemClickListener(listener);
		
		mHeadSetting.setAdapter(new CustomHeadSettingAdapter(this,mHeadList,0));
		mHeadSetting.setOnItemClickListener(headListener);
		ThemeManager.applyCustomManageListView(mHeadSetting);
		ThemeManager.applyCustomManageListView(mListView);
	}

	/**
	 * Recolors the stock divider drawable with the configured color; when the color string is not
	 * valid, the list keeps its existing divider.
	 */
	private void setListDivider(ListView listConversation) {
		String dividerColor = mCustomConfig.mDividerSetting.getColorString();
		if (CustomUIConfig.isValidValue(dividerColor)) {
			int color = mCustomConfig.getDividerColor();
			Drawable localDrawable = getResources().getDrawable(R.drawable.list_divider_df);
			Drawable dividerDrawable = CommonLib.getColorFiltDrawable(localDrawable, color);
			listConversation.setDivider(dividerDrawable);
		}
	}

	/**
	 * When the stored list config is empty, falls back to theme values; otherwise it loads every
	 * saved key.
	 */
	private void initCustomConfig(CustomConfig customConfig) {
		if (CustomUIManager.getListInstance().isEmpty()) {
			initConfigFromTheme(customConfig);
		}else {
			initConfigFromCustomFile(customConfig);
		}
	}

	/**
	 * Fills only the three font settings, taking sizes in pixels from dimension resources and
	 * colors as strings. Background, avatar and divider keep whatever a new CustomConfig starts
	 * with. The contact name is bold (Typeface.BOLD, 1); date and subject are normal (0).
	 */
	private void initConfigFromTheme(CustomConfig customConfig) {
		int contactFontType = Typeface.BOLD;
		float contactFontSize = getResources().getDimension(R.dimen.item_title_text_size);
		String contactFontColor = CommonLib.getColorString(getResources().getColor(R.color.item_title));
		int dateFontType = Typeface.NORMAL;
		float dateFontSize = getResources().getDimension(R.dimen.item_date_text_size);
		String dateFontColor = CommonLib.getColorString(getResources().getColor(R.color.item_date));
		int subjectFontType = Typeface.NORMAL;
		float subjectFontSize = getResources().getDimension(R.dimen.item_content_text_size);
		String subjectFontColor = CommonLib.getColorString(getResources().getColor(R.color.item_content));
		customConfig.mContactFontSetting.init("system","DEFAULT",contactFontType,contactFontSize,contactFontColor);
		customConfig.mDateFontSetting.init("system", "DEFAULT",dateFontType,dateFontSize,dateFontColor);
		customConfig.mSubjectFontSetting.init("system", "DEFAULT",subjectFontType,subjectFontSize,subjectFontColor);
		// Sets the flag on the field, which initView has already pointed at the same object passed
		// in as customConfig.
		mCustomConfig.setIsUserDefined(false);
	}

	/**
	 * Reads each key from the stored list config and hands it to the matching setting. The
	 * background setting also gets the landscape and portrait drawables the manager already holds.
	 */
	private void initConfigFromCustomFile(CustomConfig customConfig) {
		boolean isImageBg = CustomUIManager.getListInstance().getBoolean("is_image_bg");
		String bgLand = CustomUIManager.getListInstance().getString("bg_image_landscape");
		String bgPort = CustomUIManager.getListInstance().getString("bg_image_portail");
		String bgColor = CustomUIManager.getListInstance().getString("bg_color");
		
		String contactFontCollection = CustomUIManager.getListInstance().getString("list_view_contact_font_collection");
		String contactFontFamily = CustomUIManager.getListInstance().getString("list_view_contact_font_family");
		int contactFontType = CustomUIManager.getListInstance().getInt("list_view_contact_font_type");
		float contactFontSize = CustomUIManager.getListInstance().getFloat("list_view_contact_font_size");
		String contactFontColor = CustomUIManager.getListInstance().getString("list_view_contact_font_color");
		String listDividerColor = CustomUIManager.getListInstance().getString("list_view_divider_color");
		
		String dateFontCollection = CustomUIManager.getListInstance().getString("list_view_date_font_collection");
		String dateFontFamily = CustomUIManager.getListInstance().getString("list_view_date_font_family");
		int dateFontType = CustomUIManager.getListInstance().getInt("list_view_date_font_type");
		float dateFontSize = CustomUIManager.getListInstance().getFloat("list_view_date_font_size");
		String dateFontColor = CustomUIManager.getListInstance().getString("list_view_date_font_color");
		
		String subjectFontCollection = CustomUIManager.getListInstance().getString("list_view_subject_font_collection");
		String subjectFontFamily = CustomUIManager.getListInstance().getString("list_view_subject_font_family");
		int subjectFontType = CustomUIManager.getListInstance().getInt("list_view_subject_font_type");
		float subjectFontSize = CustomUIManager.getListInstance().getFloat("list_view_subject_font_size");
		String subjectFontColor = CustomUIManager.getListInstance().getString("list_view_subject_font_color");
		int avatarSize = CustomUIManager.getListInstance().getInt("avatar_size");
		Drawable langDrawable = CustomUIManager.getListInstance().mLandBgDrawale;
		Drawable portDrawable = CustomUIManager.getListInstance().mPortBgDrawale;
		customConfig.mBackgroundSetting.init(isImageBg, bgColor, bgLand, bgPort,langDrawable,portDrawable);
		customConfig.mAvatarSetting.init(avatarSize);
		customConfig.mContactFontSetting.init(contactFontCollection, contactFontFamily, contactFontType, contactFontSize, contactFontColor);
		customConfig.mDateFontSetting.init(dateFontCollection, dateFontFamily, dateFontType, dateFontSize, dateFontColor);
		customConfig.mDividerSetting.init(listDividerColor);
		customConfig.mSubjectFontSetting.init(subjectFontCollection, subjectFontFamily, subjectFontType, subjectFontSize, subjectFontColor);
		mCustomConfig.setIsUserDefined(true);
	}

	/**
	 * Simple holder for one sample row: sender, date text and subject, all filled from string
	 * resources in setTestMessage.
	 */
	public class TestMessage{
		String from;
		String date;
		String subject;
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getSubject() {
			return subject;
		}
		public void setSubject(String subject) {
			this.subject = subject;
		}
		
	}
	  /**
	   * Draws the sample rows, applying theme styles and then the custom overrides on every bind.
	   * That is why notifyDataSetChanged alone is enough to show any config change.
	   */
	  class MyAdapter extends BaseAdapter {
	        private LayoutInflater mInflater;
	        List<TestMessage> test;
	        public MyAdapter(Context context, List<TestMessage> tests) {
	            mInflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            this.test = tests;
	        }
	        
	        @Override
	        public int getCount() {
	            return test.size();
	        }

	        @Override
	        public Object getItem(int position) {
	            return test.get(position);
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            ViewHolder holder;
	            // Row views are inflated once and their children cached in a ViewHolder tag, so
	            // recycled rows skip the lookups.
	            if (v == null) {
	            	 
	                v = mInflater.inflate(
	                      R.layout.conversation_list_item_config,null);
	                
	                holder = new ViewHolder();
                    holder.subject = (TextView) v.findViewById(R.id.subject);
                    holder.date = (TextView) v.findViewById(R.id.date);
                    holder.from = (TextView) v.findViewById(R.id.from);
                    holder.head = (ImageView) v.findViewById(R.id.avatar);
                    ThemeManager.applyDefaultContactImage(holder.head);
                    v.setTag(holder);
	            } else { 
	                holder = (ViewHolder) v.getTag();
	            }
                // Reads from the activity's mTest, the same list handed to this adapter in
                // initView.
                holder.subject.setText( mTest.get(position).getSubject());
                holder.date.setText(mTest.get(position).getDate());
                holder.from.setText(mTest.get(position).getFrom());
                // Theme styles go first so the custom setters below override them; in the reverse
                // order, the theme would overwrite the user's choices.
                ThemeManager.applyCustomContactImage(holder.head,1);
				ThemeManager.applyItemDateText(holder.date);
		        ThemeManager.applyItemFromText(holder.from);
		        ThemeManager.applyItemSubjectText(holder.subject);
		        setSubject(holder.subject);
		        setContact(holder.from);
		        setDate(holder.date);
		        setHead(holder.head);
		        return v ;
	        }
		        class ViewHolder {
	            TextView subject;
	            TextView date;
	            TextView from;
	            ImageView head;
	    }
		/**
		 * Applies each date attribute only when its value is valid, otherwise leaving the theme
		 * value. The size is cast to int just for the validity test; the full float is then
		 * applied in pixels, matching the pixel dimensions used for the defaults.
		 */
		private void setDate(TextView date) {
			if(CustomUIConfig.isValidValue(mCustomConfig.getDateFontColorString())){
				date.setTextColor(mCustomConfig.getDateFontColor());
			}
			if(CustomUIConfig.isValidValue((int)mCustomConfig.getDateFontSize())){
				date.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomConfig.getDateFontSize());
			}
			// The typeface must come before the style: the one-argument setTypeface replaces the
			// face and would drop any style set earlier, while the two-argument call keeps the
			// face and adds a style such as Typeface.BOLD.
			if(mCustomConfig.getDateFontTypeface()!=null){
				date.setTypeface(mCustomConfig.getDateFontTypeface());
			}
			if(CustomUIConfig.isValidValue(mCustomConfig.getDateFontType())){
				date.setTypeface(date.getTypeface(), mCustomConfig.getDateFontType());
			}
		}
		/**
		 * A size of -1 leaves the row's avatar layout params untouched; any other value gets
		 * params computed by MessageUtils for that size.
		 */
		private void setHead(ImageView head) {
			if (-1 != mCustomConfig.getAvatarSize()) {
	    		RelativeLayout.LayoutParams relative = MessageUtils.getAvatarLayoutParams(mCustomConfig.getAvatarSize(),head);
	    		head.setLayoutParams(relative);
			}
		}
		/**
		 * Same pattern as setDate, applied to the sender name with the contact settings.
		 */
		private void setContact(TextView from) {
			if(CustomUIConfig.isValidValue(mCustomConfig.getContactFontColorString())){
				from.setTextColor(mCustomConfig.getContactFontColor());
			}
			if(CustomUIConfig.isValidValue((int)mCustomConfig.getContactFontSize())){
				from.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomConfig.getContactFontSize());
			}
			if(mCustomConfig.getContactFontTypeface()!=null){
				from.setTypeface(mCustomConfig.getContactFontTypeface());
			}
			if(CustomUIConfig.isValidValue(mCustomConfig.getContactFontType())){
				from.setTypeface(from.getTypeface(), mCustomConfig.getContactFontType());
			}
		}
		/**
		 * Same pattern as setDate, applied to the subject line with the subject settings.
		 */
		private void setSubject(TextView subject) {
			if(CustomUIConfig.isValidValue(mCustomConfig.getSubjectFontColorString())){
				subject.setTextColor(mCustomConfig.getSubjectFontColor());
			}
			if(CustomUIConfig.isValidValue((int)mCustomConfig.getSubjectFontSize())){
				subject.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomConfig.getSubjectFontSize());
			}
			if(mCustomConfig.getSubjectFontTypeFace()!=null){
				subject.setTypeface(mCustomConfig.getSubjectFontTypeFace());
			}
			if(CustomUIConfig.isValidValue(mCustomConfig.getSubjectFontType())){
				subject.setTypeface(subject.getTypeface(), mCustomConfig.getSubjectFontType());
			}
		}
	    }
	    /**
	     * Read in onCreate, once the activity has its resources, before initView builds the two
	     * adapters that read them.
	     */
	    String[] mHeadList;
	    String[] mMainList;
		/**
		 * Positions 0, 1 and 2 select normal, small and zero avatar size. A new adapter is set
		 * with the chosen index so that row shows as selected, and the preview rows rebind so
		 * setHead picks up the new size.
		 */
		AdapterView.OnItemClickListener headListener = new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				mIsClickOnItem=true;
		    	switch (position) {
				case 0:
			    	mHeadSetting.setAdapter(new CustomHeadSettingAdapter(CustomUIListActivity.this,mHeadList,0));
			    	mCustomConfig.setAvatarSizeNormal();
			    	mAdapter.notifyDataSetChanged();
					break;
				case 1:
					mHeadSetting.setAdapter(new CustomHeadSettingAdapter(CustomUIListActivity.this,mHeadList,1));
					mCustomConfig.setAvatarSizeSmall();
					mAdapter.notifyDataSetChanged();
					break;
				case 2:
					mHeadSetting.setAdapter(new CustomHeadSettingAdapter(CustomUIListActivity.this,mHeadList,2));
					mCustomConfig.setAvatarSizeZero();
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
	    	
			
		};
	/**
	 * Positions 0 to 5 each open one editor: load it with the current setting, hide the main list,
	 * hide the editor recorded in mWhichShow, show the new one and record its index. Position 6
	 * asks for confirmation before resetting.
	 */
	AdapterView.OnItemClickListener listener = new ListView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			mIsClickOnItem=true;
			switch (position) {
			case 0:
                mLinearBackground.setSettingData(mCustomConfig.mBackgroundSetting,mVerticalImageFile,mHorizontalImageFile);
				setListViewGone();
				whichToGone(mWhichShow);
				mLinearBackground.setVisibility(View.VISIBLE);
				mWhichShow = 0;
				// Background is reapplied at once so the preview matches the data just loaded into
				// the editor.
				setBackground();
				break;
			case 1:
				setListViewGone();
				whichToGone(mWhichShow);
				findViewById(R.id.head_setting).setVisibility(View.VISIBLE);
				// Marks the stored avatar size in the size list before it appears.
				setListAvatar();
				mWhichShow = 1;
				break;
			case 2:
	    	    mLinearContact.setFontSettingData(mCustomConfig.mContactFontSetting);
				setListViewGone();
				whichToGone(mWhichShow);
				mLinearContact.setVisibility(View.VISIBLE);
				mWhichShow = 2;
				break;
			case 3:
	    		mLinearSubject.setFontSettingData(mCustomConfig.mSubjectFontSetting);
				setListViewGone();
				whichToGone(mWhichShow);
				mLinearSubject.setVisibility(View.VISIBLE);
				mWhichShow = 3;
				break;
			case 4:
				mLinearDate.setFontSettingData(mCustomConfig.mDateFontSetting);
				setListViewGone();
				whichToGone(mWhichShow);
				mLinearDate.setVisibility(View.VISIBLE);
				mWhichShow = 4;
				break;
			case 5:
		    	mLinearDivider.setColorSettingData(mCustomConfig.mDividerSetting);
				setListViewGone();
				whichToGone(mWhichShow);
				mLinearDivider.setVisibility(View.VISIBLE);
				mWhichShow = 5;
				break;
			case 6:
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomUIListActivity.this);
				builder.setMessage(R.string.reset_custom_config_message);
				builder.setTitle(R.string.reset_custom_config);
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// After the stored config is cleared, each editor returns to its
								// defaults. initView then rebuilds mCustomConfig, the samples, the
								// adapters and the listeners from the store as left by
								// resetConfigData.
								CustomUIManager.getListInstance()
										.resetConfigData();
								CustomUIManager.setCurrentCustom(
										1, "");
								mLinearBackground.setDefault();
								mLinearDate.setSeekBarDefault();
								mLinearContact.setSeekBarDefault();
								mLinearSubject.setSeekBarDefault();
								mLinearDivider.setDefault();
								initView();
							}
						});
				builder.show();
				break;
			}
			
		}
    	
    };
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result goes to the background editor, without calling super.
		mLinearBackground.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The back key always returns false without calling super, so the framework's own back
	 * handling does not run: the screen finishes itself here or from the save dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles three states. With the bottom panel hidden, the screen finishes, or shows the
		// save dialog if the config changed. With the main list showing, the panel is hidden. With
		// an editor open, that editor closes and the main list returns. The first branch does not
		// return, so the checks after it still run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(View.GONE == findViewById(R.id.bottom_pannel).getVisibility()){
				if(!mCustomConfig.IsChange()){
					finish();
				}else{
					MessageUtils.showSaveConfigDialog(this,1, mCustomConfig);
				}
			}
			if (mListView.getVisibility() == View.VISIBLE){
				findViewById(R.id.bottom_pannel).setVisibility(View.GONE);
				mShow.setBackgroundResource(R.drawable.custom_pop_up_line);
			}else if(true == mIsClickOnItem){
				whichToGone(mWhichShow);
				mListView.setVisibility(View.VISIBLE);
				mIsClickOnItem=false;
			}
		}
		return false;
	}
	private void setListViewGone() {
		if(mListView.getVisibility()==View.VISIBLE){
			mListView.setVisibility(View.GONE);
		}
	}
    /**
     * Hides the editor for a main list position; any other value, such as the start value 40,
     * hides nothing.
     */
    private void whichToGone(int which){
    	switch (which) {
		case 0:
			mLinearBackground.setVisibility(View.GONE);
			break;
		case 1:
			findViewById(R.id.head_setting).setVisibility(View.GONE);
			break;
		case 2:
			mLinearContact.setVisibility(View.GONE);
			break;
		case 3:
			mLinearSubject.setVisibility(View.GONE);
			break;
		case 4:
			mLinearDate.setVisibility(View.GONE);
			break;
		case 5:
			mLinearDivider.setVisibility(View.GONE);
			break;
		}
    }
    /**
     * Maps the stored avatar size to a row of the size list, and the two differ for 0 and 1. For
     * example, size 0 marks row 1, size 1 marks row 0, and size 2 marks row 2. An invalid size or
     * any other value leaves the current adapter as it is.
     */
    private void setListAvatar(){
    	if(CustomUIConfig.isValidValue(mCustomConfig.getAvatarSize())){
    		int size = mCustomConfig.getAvatarSize();
        	switch (size) {
    		case 0:
    	    	mHeadSetting.setAdapter(new CustomHeadSettingAdapter(CustomUIListActivity.this,mHeadList,1));
				break;
    		case 1:
    	    	mHeadSetting.setAdapter(new CustomHeadSettingAdapter(CustomUIListActivity.this,mHeadList,0));
				break;
    		case 2:
    	    	mHeadSetting.setAdapter(new CustomHeadSettingAdapter(CustomUIListActivity.this,mHeadList,2));
				break;
			}
    	}
    	
    }
    /**
     * Binds the bottom panel views, builds the three change listeners and hands them to the
     * editors. It must run before the config and adapters are set up in initView, since the lists
     * and editors it finds are used right after.
     */
    private void init() {
		mListView = (ListView)findViewById(R.id.listview);
		mHeadSetting = (ListView)findViewById (R.id.list_head_setting);
		mShow = (ImageView)findViewById(R.id.show);
		mLinearBottomPannel = (LinearLayout)findViewById(R.id.bottom_pannel);
		CustomUIManager.setBottomPannelHeight(mLinearBottomPannel);
		mShow.setOnClickListener(show);
		// Crop target files for the portrait and landscape background images; both are passed to
		// the background editor when it opens.
		mVerticalImageFile = CustomUIManager.getCropBgFile(this, "vetical.jpg");
		mHorizontalImageFile = CustomUIManager.getCropBgFile(this, "horizontal.jpg");
		mShow.setBackgroundResource(R.drawable.custom_popdown_line);
		
        // Font edits only need the sample rows rebound, since getView reapplies every font
        // setting.
        mFontSettingChangedListener = new OnSettingChangedListener() {

            public void onSettingChanged() {
                mAdapter.notifyDataSetChanged();
            }

        };
        
		// Recolors the divider from the current config on every change, using the same drawable as
		// setListDivider.
		mDividerSettingChangedListener = new OnSettingChangedListener() {
			@Override
			public void onSettingChanged() {
				int color = mCustomConfig.getDividerColor();
				Drawable localDrawable = getResources().getDrawable(R.drawable.list_divider_df);
				Drawable dividerDrawable = CommonLib.getColorFiltDrawable(localDrawable, color);
				mListConversation.setDivider(dividerDrawable);
			}
		};

		mBackgroundSettingChangedListener = new OnSettingChangedListener() {
			@Override
			public void onSettingChanged() {
				setBackground();
			}
		};
		
		mLinearSubject =  (CustomFontSettingLayout)findViewById(R.id.custom_subject_setting);
        mLinearContact = (CustomFontSettingLayout)findViewById(R.id.custom_contact_setting);
        mLinearDate = (CustomFontSettingLayout)findViewById(R.id.custom_date_setting);
        mLinearDivider = (CustomColorSettingLayout)findViewById(R.id.custom_divider_setting);
        mLinearBackground = (CustomBackgroundLayout)findViewById(R.id.background_setting);
        mLinearSubject.setOnSettingChangedListener(mFontSettingChangedListener);
        mLinearContact.setOnSettingChangedListener(mFontSettingChangedListener);
        mLinearDate.setOnSettingChangedListener(mFontSettingChangedListener);
        mLinearDivider.setOnSettingChangedListener(mDividerSettingChangedListener);
        mLinearBackground.setOnSettingChangedListener(mBackgroundSettingChangedListener);
        
	}
	/**
	 * Toggles the bottom panel and swaps the arrow drawable. When opening, the main list is shown
	 * only if no editor was chosen, so an editor left open reappears as it was.
	 */
	View.OnClickListener show = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if(true==isBottomPannelGone()){
				findViewById(R.id.bottom_pannel).setVisibility(View.VISIBLE);
				if(!mIsClickOnItem){
					mListView.setVisibility(View.VISIBLE);
					mIsClickOnItem=false;
				}
				mShow.setBackgroundResource(R.drawable.custom_popdown_line);
			}else{
				findViewById(R.id.bottom_pannel).setVisibility(View.GONE);
				mShow.setBackgroundResource(R.drawable.custom_pop_up_line);
			}
		}
	};

	boolean isBottomPannelGone() {
		return View.GONE == findViewById(R.id.bottom_pannel).getVisibility();
	}
	
	/**
	 * Adds two sample rows from string resources to mTest, which initView has just replaced with
	 * an empty list.
	 */
	private void setTestMessage(){
		TestMessage testFirst = new TestMessage();
		testFirst.setDate(getResources().getString(R.string.custom_test_date1));
		testFirst.setFrom(getResources().getString(R.string.custom_test_from1));
		testFirst.setSubject(getResources().getString(R.string.custom_test_subject1));
		TestMessage test2 = new TestMessage();
		test2.setDate(getResources().getString(R.string.custom_test_date2));
		test2.setFrom(getResources().getString(R.string.custom_test_from2));
		test2.setSubject(getResources().getString(R.string.custom_test_subject2));
		mTest.add(testFirst);
		mTest.add(test2);
		
	}
	/**
	 * Paints the base class's content view and does nothing while that view is null. In image mode
	 * it picks the landscape or portrait image by the current orientation and skips it if that
	 * path is invalid. In color mode it falls back to the theme's window background when the color
	 * string is invalid.
	 */
	private void setBackground() {
		View view = mContentView;
		if (view != null) {
			/* first setting  image dimensions , then color */
			if (mCustomConfig.isImageBackground()) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (CustomUIConfig.isValidValue(mCustomConfig.getBackgroundHorizontalImagePath())) {
						view.setBackgroundDrawable(mCustomConfig.getHorizontalDrawable());
					}
				} else {
					if (CustomUIConfig.isValidValue(mCustomConfig.getBackgroundVerticImagePath())) {
						view.setBackgroundDrawable(mCustomConfig.getVerticImageDrawable());
					}
				}
				
			} else {
				if (CustomUIConfig.isValidValue(mCustomConfig.getBackgroundColorString())) {
					view.setBackgroundColor(mCustomConfig.getBackgroundColor());
				} else {
					ThemeManager.applyWindowViewBackground(view);
				}
			}
		}
	}
    /**
     * Shows the custom title bar with the theme background, placing the views MessageUtils builds
     * for the custom screen in the left and right title slots.
     */
    private void setTitleView() {
 		mCustomTitleBar = (LinearLayout) findViewById(R.id.custom_titlebar_linear);
 		ThemeManager.applyTitleBackground(mCustomTitleBar);
 		mCustomTitleBar.setVisibility(View.VISIBLE);
 		View menuNewLeft = MessageUtils.getTitleMenuNewForCustom(this);
 		View searchRight = MessageUtils.getTitleMenuSearchForCustom(this);
 		setLeftTitleView(menuNewLeft);
 		addRightTitleView(searchRight);
    }
}
