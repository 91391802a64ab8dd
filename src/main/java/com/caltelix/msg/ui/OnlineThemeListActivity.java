/*
 * Shows a list of message themes that are not yet installed on the device and opens each one's
 * store page when tapped. onCreate builds a fixed catalogue of 31 themes, sets up the views, then
 * starts a background thread. That thread asks PackageManager about each package and keeps only
 * the ones it cannot find. It posts the result to a Handler with what equal to 1, and the Handler
 * binds the list to the ListView and hides the loading view. A tap looks up the tapped theme in
 * the adapter and passes a market URI built from its package name to SpreadOperation.searchMarket.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.recommend.SpreadOperation;

import java.util.ArrayList;

public class OnlineThemeListActivity extends Activity{
	private LinearLayout mLoadingView;
	private ListView mThemeListView;
	/**
	 * Filtered list delivered by the background thread; the adapter is built from it, so list
	 * positions index into this list and not into the full catalogue.
	 */
	private ArrayList<CaltelixTheme> mOnlineCaltelixTheme;
	private Context mContext;
	private MyThemeAdapter mThemeAdapter;
	/**
	 * Full catalogue built once in onCreate and read by the background thread.
	 */
	private ArrayList<CaltelixTheme> mAllCaltelixThemeList;
	
	/**
	 * Built with the no-argument Handler constructor during activity construction, so it is tied
	 * to the UI thread and handleMessage can touch views even though the message comes from
	 * LoadingPackageThread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what equal to 1 is handled; that is the code LoadingPackageThread sends, and
			// any other message is ignored.
			if(1== msg.what){
				mOnlineCaltelixTheme = (ArrayList<CaltelixTheme>) msg.obj;
				// A new adapter is created per delivery rather than updating an existing one, so
				// each message replaces the whole list.
				mThemeAdapter = new MyThemeAdapter(mContext);
				mThemeAdapter.setThemeList(mOnlineCaltelixTheme);
				mThemeListView.setAdapter(mThemeAdapter);
				mThemeListView.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the loading view's layout space; the list becomes visible even
				// when the filtered list is empty, which shows zero rows.
				mLoadingView.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_theme_list_activity);
		mContext = this;
		// Must run after mContext is assigned, because loadAllThemes reads resources through
		// mContext.
		mAllCaltelixThemeList = loadAllThemes();
		
		// Views are looked up before the thread starts, since the Handler uses mThemeListView and
		// mLoadingView once the thread's message arrives.
		initViews();
		new LoadingPackageThread().start();
	}
	
	private void initViews(){
		mLoadingView = (LinearLayout)findViewById(R.id.loading);
		mThemeListView = (ListView)findViewById(R.id.theme_list);
		mThemeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyThemeAdapter adapter = (MyThemeAdapter)parent.getAdapter();
				// The position refers to the filtered adapter list; with 3 of the 31 themes
				// installed, position 0 is the first uninstalled theme, not necessarily the first
				// catalogue entry.
				CaltelixTheme curTheme = (CaltelixTheme)adapter.getItem(position);
				// The package name is appended to a market details URI, so a theme's package name
				// must match its store listing.
				SpreadOperation.searchMarket(mContext, "market://details?id=" + curTheme.getPackageName());
			}
		});
	}
	
	/**
	 * Immutable record for one catalogue entry: drawable resource id, localized title, package
	 * name and studio label.
	 */
	class CaltelixTheme{
		int iconRes;
		String themeTitle;
		String packageName;// this variable is the identifier
		String studioName;
		
		public CaltelixTheme(int iconRes, String title, String pkgName, String studioName){
			this.iconRes = iconRes;
			this.themeTitle = title;
			this.packageName = pkgName;
			this.studioName = studioName;
		}
		
		public int getIconRes(){
			return iconRes;
		}
		
		public String getThemeTitle(){
			return themeTitle;
		}
		
		public String getStudioName(){
			return studioName;
		}
		
		public String getPackageName(){
			return packageName;
		}
	}
	
	/**
	 * Adapter over a list supplied after construction through setThemeList; until then it reports
	 * zero rows.
	 */
	class MyThemeAdapter extends BaseAdapter{
		private ArrayList<CaltelixTheme> mThemeList;
		private LayoutInflater mInflater;
		
		public MyThemeAdapter(Context context){
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Stores the caller's list reference; later changes to that list show only after the
		 * adapter is refreshed.
		 */
		public void setThemeList(ArrayList<CaltelixTheme> themes){
			mThemeList = themes;
		}
		
		@Override
		public int getCount() {
			// A null list is treated as empty, so an adapter that never received a list renders
			// nothing.
			return mThemeList != null ? mThemeList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mThemeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, so ids are stable only for as long as the
			// list is unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and fills its icon, title and studio text from the
			// theme at this position.
			View v = mInflater.inflate(R.layout.online_theme_list_item, null);
			ImageView mThemeIcon = (ImageView)v.findViewById(R.id.theme_icon);
			TextView mThemeTitle = (TextView)v.findViewById(R.id.theme_name);
			TextView mStudioName = (TextView)v.findViewById(R.id.studio_name);
			mThemeIcon.setImageResource(mThemeList.get(position).getIconRes());
			mThemeTitle.setText(mThemeList.get(position).getThemeTitle());
			mStudioName.setText(mThemeList.get(position).getStudioName());
			return v;
		}
		
	}
	
	/**
	 * Builds the catalogue in a fixed order, and that order carries through to the displayed list.
	 * Titles are resolved from string resources at call time, so they follow the current locale.
	 */
	private ArrayList<CaltelixTheme> loadAllThemes(){
		ArrayList<CaltelixTheme> allCaltelixThemeList = new ArrayList<CaltelixTheme>();
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.ios7_theme_icon, mContext.getResources().getString(R.string.ios7_theme),"com.caltelix.blue.theme","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.beach_theme_icon, mContext.getResources().getString(R.string.beach_theme),"com.caltelix.msg.theme.beach","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.fishtank_theme_icon, mContext.getResources().getString(R.string.fishtank_theme),"com.caltelix.msg.theme.fishtank","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.midautumn_theme_icon, mContext.getResources().getString(R.string.midautumn_theme),"com.caltelix.msg.theme.midautumn","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.purple_theme_icon, mContext.getResources().getString(R.string.purple_theme),"com.caltelix.msg.theme.solidpurple","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.thanksgiving_theme_icon, mContext.getResources().getString(R.string.thanksgive_theme),"com.caltelix.msg.theme.thanksgiving","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.black_theme_icon, mContext.getResources().getString(R.string.black_theme),"com.caltelix.msg.theme.black","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.funfruits_theme_icon, mContext.getResources().getString(R.string.fun_fruits_theme),"com.caltelix.msg.theme.fruits","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.newyear_theme_icon, mContext.getResources().getString(R.string.chinese_knot_theme),"com.caltelix.msg.theme.newyear","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.purplewheel_theme_icon, mContext.getResources().getString(R.string.purpleferriswheel_theme),"com.caltelix.msg.theme.purple","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.valentineday_theme_icon, mContext.getResources().getString(R.string.valentine_day_theme),"com.caltelix.msg.theme.valentineday","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.blue_theme_icon, mContext.getResources().getString(R.string.blue_theme),"com.caltelix.msg.theme.blue","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.green_theme_icon, mContext.getResources().getString(R.string.green_theme),"com.caltelix.msg.theme.green","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.nostalgia_theme_icon, mContext.getResources().getString(R.string.memorial_theme),"com.caltelix.msg.theme.nostalgia","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.racing_theme_icon, mContext.getResources().getString(R.string.racing_theme),"com.caltelix.msg.theme.racing","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.yellow_theme_icon, mContext.getResources().getString(R.string.yellow_theme),"com.caltelix.msg.theme.yellow","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.bluesky_theme_icon, mContext.getResources().getString(R.string.bluesky_theme),"com.caltelix.msg.theme.bluesky","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.halloween_theme_icon, mContext.getResources().getString(R.string.halloween_theme),"com.caltelix.msg.theme.halloween","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.ocean_theme_icon, mContext.getResources().getString(R.string.ocean_theme),"com.caltelix.msg.theme.ocean","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.red_theme_icon, mContext.getResources().getString(R.string.red_theme),"com.caltelix.msg.theme.red","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.blue_tec_icon, mContext.getResources().getString(R.string.blue_technology_theme),"com.caltelix.msg.theme.bluetechnology","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.honeydaisy_theme_icon, mContext.getResources().getString(R.string.honeyDaisy_theme),"com.caltelix.msg.theme.honeydaisy","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.orange_theme_icon, mContext.getResources().getString(R.string.orange_theme),"com.caltelix.msg.theme.orange","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.springfestival_theme_icon, mContext.getResources().getString(R.string.springfestival_theme),"com.caltelix.msg.theme.springfestival","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.christmas_theme_icon, mContext.getResources().getString(R.string.christmas_theme),"com.caltelix.msg.theme.christmas","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.pink_theme_icon, mContext.getResources().getString(R.string.pink_garden_theme),"com.caltelix.msg.theme.pink","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.springgreen_theme_icon, mContext.getResources().getString(R.string.springgreen_theme),"com.caltelix.msg.theme.springgreen","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.fish_theme_icon, mContext.getResources().getString(R.string.little_fish_theme),"com.caltelix.msg.theme.fish","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.luckyclover_theme_icon, mContext.getResources().getString(R.string.lucky_clover_theme),"com.caltelix.msg.theme.luckyclover","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.pinkcamera_theme_icon, mContext.getResources().getString(R.string.pinkcamera_theme),"com.caltelix.msg.theme.pinkcamera","Northwind Themes"));
		allCaltelixThemeList.add(new CaltelixTheme(R.drawable.taichi_theme_icon, mContext.getResources().getString(R.string.tai_chi_of_china_theme),"com.caltelix.msg.theme.taichi","Northwind Themes"));
		return allCaltelixThemeList;
	}
	
	/**
	 * Runs the PackageManager checks off the UI thread and hands the result back through mHandler.
	 */
	class LoadingPackageThread extends Thread{
		public void run(){
			ArrayList<CaltelixTheme> themes = removeInstalledThemes(mAllCaltelixThemeList);
			// obtainMessage(1, themes) sets what to 1 and obj to the filtered list, which is the
			// pair handleMessage expects.
			Message msg = mHandler.obtainMessage(1,themes);
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Returns a new list holding catalogue entries whose packages PackageManager cannot resolve,
	 * in catalogue order; installed themes are left out. For example, if 31 are listed and 3 are
	 * installed, 28 are returned.
	 */
	public ArrayList<CaltelixTheme> removeInstalledThemes(ArrayList<CaltelixTheme> allThemes){
		ArrayList<CaltelixTheme> onlineThemes = new ArrayList<CaltelixTheme>();
		CaltelixTheme curTheme;
		PackageManager mPkgMgr = mContext.getPackageManager();
		// Iterates mAllCaltelixThemeList, not the allThemes argument, so the parameter has no effect
		// on which themes are checked.
		for(int loop=0; loop<mAllCaltelixThemeList.size(); loop++){
			// keep only themes whose package is not installed
			curTheme = mAllCaltelixThemeList.get(loop);
			try{
				// Used only for its exception: a package that is not installed makes
				// getPackageInfo throw, and flags 0 requests no extra details.
				mPkgMgr.getPackageInfo(curTheme.getPackageName(), 0);
			}catch(Exception e){
				// Any exception counts as not installed, so the theme is kept as available to
				// download.
				onlineThemes.add(curTheme);
			}
		}
		return onlineThemes;
	}

	/**
	 * Explicit intent that callers use to start this activity.
	 */
	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, OnlineThemeListActivity.class);
	}
}
