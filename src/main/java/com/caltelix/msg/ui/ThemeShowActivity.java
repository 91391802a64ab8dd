/*
 * Theme gallery screen with two grids that two image buttons switch between: local themes from
 * Cache and online themes from LocalStorage. Tapping an item opens SingleThemeActivity with true
 * for local and false for online. A long press opens a QuickAction whose buttons apply, rate or
 * download a theme, chosen by makeQuickButtonItem's category codes. The activity listens to Core
 * events and, on EsGetThemes or EsDownload, builds or redraws the online grid on the UI thread.
 */
package com.caltelix.msg.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventListener;

import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.cloud.event.EsDownload;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.theme.ThemeGridAdapter;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.ThemeUtils;
import com.caltelix.msg.widget.QuickAction;
import com.caltelix.msg.widget.QuickButtonItem;
import com.caltelix.storage.LocalStorage;

import java.util.ArrayList;

public class ThemeShowActivity extends BaseThemeActivity
implements EventListener {
	/**
	 * Filled once in initView; local grid positions index into it.
	 */
	private ArrayList<ThemeMetaInfo> mLocalThemeList;
	private GridView mLocalGridView;
	private GridView mOnlineGridView;
	private ImageView mImageLocal;
	private ImageView mImageOnline;
	private TextView mTextTitle;
	private LinearLayout mTitleView;
	
	/**
	 * Reloaded from LocalStorage by showThemeFromLocal. mOnlineThemeAdapter stays null until this
	 * list is non-empty.
	 */
	private ArrayList<ThemeMetaInfo> mOnlineThemeList;
	private ThemeGridAdapter mOnlineThemeAdapter;
	

	/**
	 * The quick action opened most recently; each of its buttons dismisses it before acting.
	 */
	private QuickAction mQuickAction = null;
	/**
	 * The theme shown when the screen was created, used to skip a restart when the same theme is
	 * applied again.
	 */
	private String mThemeName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Enabled here and in onRestart, and turned off again in onStop, so the flag is only set
		// while this screen is visible.
		MessageUtils.setQuickActionForButton(true);
		setContentView(R.layout.theme_layout);
		
		// Registers under the key "ThemeGridScreen" so that onEvent receives Core events.
		Core.getInstance().addListener("ThemeGridScreen", this);
		
		initView();
		mThemeName = ThemeUtils.getShowingTheme(this);
		showThemeFromLocal();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MessageUtils.setQuickActionForButton(false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MessageUtils.setQuickActionForButton(true);
	}
	
	/**
	 * Binds the online grid only when storage has themes. Otherwise the adapter stays null, and
	 * the next event tries again.
	 */
	private void showThemeFromLocal() {
		mOnlineThemeList = LocalStorage.getInstance().getThemes();
		if (!mOnlineThemeList.isEmpty()) {
			mOnlineThemeAdapter = new ThemeGridAdapter(ThemeShowActivity.this, mOnlineThemeList);
			mOnlineGridView.setAdapter(mOnlineThemeAdapter);
			mOnlineThemeAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Initialize view and listeners
	 */
	private void initView() {
		
		mImageLocal = (ImageView) findViewById(R.id.btn_local_theme);
		mImageOnline = (ImageView) findViewById(R.id.btn_online_theme);
		mLocalGridView = (GridView) findViewById(R.id.local_theme_grid);
		mOnlineGridView = (GridView) findViewById(R.id.online_theme_grid);
		mTextTitle = (TextView) findViewById(R.id.text_title);
		mTitleView = (LinearLayout) findViewById(R.id.title_view);
		
		mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		mImageLocal.setImageResource(R.drawable.btn_local_them_pressed);
		mImageOnline.setImageResource(R.drawable.btn_online_theme_unpressed);
		ThemeManager.applyTextTitleColor(mTextTitle);
		ThemeManager.applyTitleBackground(mTitleView);
		mLocalThemeList = new ArrayList<ThemeMetaInfo>();
		mLocalThemeList = Cache.getInstance().getLocalThemes(this);
		ThemeGridAdapter adapter = new ThemeGridAdapter(this, mLocalThemeList);
		mLocalGridView.setAdapter(adapter);
		mLocalGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position in the local grid.
				ThemeMetaInfo item = mLocalThemeList.get(arg2);
				SingleThemeActivity.launchActivity(ThemeShowActivity.this, item.getPackageName(), true);
			}
			
		});
		mOnlineGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ThemeMetaInfo item = mOnlineThemeList.get(arg2);
				// Plain ThemeMetaInfo entries in the online list are ignored on tap and on
				// long press.
				if (item instanceof OnlineThemeMetaInfo) {
					SingleThemeActivity.launchActivity(ThemeShowActivity.this, item.getPackageName(), false);
				}
			}
			
		});
		mLocalGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				ThemeMetaInfo item = mLocalThemeList.get(arg2);
				// item has the static type ThemeMetaInfo, so the apply/rate overload is chosen
				// here.
				onImageButtonCategoryClick(arg1, item);
				// Returning true consumes the long press, so the normal click handling does not
				// also run after the quick action opens.
				return true;
			}
			
		});
		mOnlineGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				ThemeMetaInfo item = mOnlineThemeList.get(arg2);
				if (item instanceof OnlineThemeMetaInfo) {
					// The cast selects the OnlineThemeMetaInfo overload, which offers download
					// instead of apply.
					onImageButtonCategoryClick(arg1, (OnlineThemeMetaInfo) item);
				}
				return true;
			}
			
		});
		// Only swaps which grid is visible and the button images; nothing is reloaded.
		mImageLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLocalGridView.setVisibility(View.VISIBLE);
				mOnlineGridView.setVisibility(View.GONE);
				mImageLocal.setImageResource(R.drawable.btn_local_them_pressed);
				mImageOnline.setImageResource(R.drawable.btn_online_theme_unpressed);
			}
			
		});
		mImageOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOnlineGridView.setVisibility(View.VISIBLE);
				mLocalGridView.setVisibility(View.GONE);
				mImageLocal.setImageResource(R.drawable.btn_local_them_unpressed);
				mImageOnline.setImageResource(R.drawable.btn_online_theme_pressed);
				Toast.makeText(ThemeShowActivity.this, getString(R.string.loading), Toast.LENGTH_LONG).show();
				// Each press of the online button starts a new check for themes.
				XmppClientService.startCheckNewThemes(ThemeShowActivity.this);
				
			}
			
		});
	}

	private void onImageButtonCategoryClick(View v, final ThemeMetaInfo item) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		mQuickAction = new QuickAction(v);
		// Category 0 applies the theme and category 1 opens it for rating.
		QuickButtonItem item1 = makeQuickButtonItem(0, item, getString(R.string.theme_apply));
		if (item1 != null)
			mQuickAction.addButtonItem(item1);
		QuickButtonItem item2 = makeQuickButtonItem(1, item, getString(R.string.theme_rate));
		if (item2 != null)
			mQuickAction.addButtonItem(item2);

		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}
	
	private void onImageButtonCategoryClick(View v, final OnlineThemeMetaInfo item) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		mQuickAction = new QuickAction(v);
		QuickButtonItem item1 = makeQuickButtonItem(2, item, getString(R.string.download));
		if (item1 != null)
			mQuickAction.addButtonItem(item1);
		QuickButtonItem item2 = makeQuickButtonItem(1, item, getString(R.string.theme_rate));
		if (item2 != null)
			mQuickAction.addButtonItem(item2);

		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}

	/**
	 * Dispatches on category: 0 stores the theme and may restart, 1 calls onClickRemark, and 2
	 * opens the package's app detail page. It always returns a new item, so every button the
	 * callers build gets added.
	 */
	private QuickButtonItem makeQuickButtonItem(final int category,
			final ThemeMetaInfo metaItem, final String text) {
		final QuickButtonItem item = new QuickButtonItem();
		item.setButtonText(text);
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing while mQuickAction is null.
				if (mQuickAction != null) {
					mQuickAction.dismiss();
					switch (category) {
					case 0:
						ThemeUtils.setCurrentTheme(ThemeShowActivity.this,
								metaItem.getPackageName());
						// A restart happens only when the applied package differs from the theme
						// shown at creation; reapplying that theme just stores it again.
						if (!metaItem.getPackageName().equals(mThemeName)) {
							ThemeUtils.restartIfThemeChanged(ThemeShowActivity.this,
									metaItem.getDisplayName());
						}
						break;
					case 1:
						onClickRemark(metaItem);
						break;
					case 2:
						CommonLib.startViewAppDetail(ThemeShowActivity.this, metaItem.getPackageName());
						break;
					}
				}
			}
		});
		return item;
	}

	private void onClickRemark(ThemeMetaInfo selected) {
		if (null != selected) {
			// A theme package opens its own detail page; any other theme opens this app's page.
			if (selected.isThemePackage()) {
				// Show the theme package's details
				CommonLib.startViewAppDetail(ThemeShowActivity.this, selected.getPackageName());
			} else {
				CommonLib.startViewAppDetail(ThemeShowActivity.this, "com.caltelix.msg");
			}
		}
	}

	@Override
	public void onEvent(Event event) {
		// UI work is posted through runOnUiThread because the grid and its adapter must be changed
		// on the UI thread.
		if (event instanceof EsGetThemes) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mOnlineThemeAdapter == null) {
						showThemeFromLocal();
					} else {
						// Once an adapter exists, only a redraw is requested; LocalStorage is not
						// read again here.
						mOnlineThemeAdapter.notifyDataSetChanged();
					}
				}
				
			});
		}
		// EsDownload is handled the same way as EsGetThemes.
		if (event instanceof EsDownload) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mOnlineThemeAdapter == null) {
						showThemeFromLocal();
					} else {
						mOnlineThemeAdapter.notifyDataSetChanged();
					}
				}
				
			});
			
		}
	}
	
	
}
