/*
 * Shows the selectable app languages as a list with a tip header and a footer, backed by
 * LangListAdapter. Tapping a language row stores that row's value as the current language and
 * updates the app locale. Returning to the screen makes the adapter reload its data. Strings and
 * colors fetched here go through the overridden getResources, so they come from LanguageManager's
 * language resources. An ad area is hidden when MmsApp.IS_PRO_KEY_INSTALLED is set.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;

public class LangList extends BaseLangListActivity {
	private LangListAdapter mAdapter;
	private LinearLayout mLonglistAdLayout;

	public static Intent getLaunchIntent(Context context) {
		Intent taskIntent = new Intent();
		taskIntent.setClass(context, LangList.class);
		return taskIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.langlist);
		initRes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter's notifyDataSetChanged reloads its list from LanguageUtils, so languages
		// added or removed while the screen was hidden show up here.
		if (null != mAdapter) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public Resources getResources() {
		return LanguageManager.getLangResources();
	}

	private void initRes() {
		initListView();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A language row makes its package the app language; the header and footer carry no item.
		Object item = l.getItemAtPosition(position);
		if (item instanceof LangListAdapter.Item) {
			LanguageUtils.setCurrentLang(this, ((LangListAdapter.Item) item).getItemValue());
			LanguageUtils.updateAppLocale(this);
		}
	}

	private void initListView() {
		ListView listView = getListView();
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		// Header and footer are added before setAdapter so the list wraps the adapter with them;
		// both are passed as selectable with no data object.
		listView.addHeaderView(getHeaderView(), null, true);
		listView.addFooterView(getFooterView(), null, true);
		mAdapter = new LangListAdapter(this);
		listView.setAdapter(mAdapter);
		mLonglistAdLayout = (LinearLayout) findViewById(R.id.longlist_ad_layout);
		if(MmsApp.IS_PRO_KEY_INSTALLED){
			mLonglistAdLayout.setVisibility(View.GONE);
		}else{
			mLonglistAdLayout.setVisibility(View.VISIBLE);
		}
	}

	private TextView getHeaderView() {
		TextView tv = new TextView(this);
		tv.setMinHeight(CommonLib.getPixByDip(60));
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setText(getString(R.string.header_tip));
		tv.setTextColor(getResources().getColor(R.color.item_title));
		tv.setPadding(CommonLib.getPixByDip(10), 0, 0, 0);
		return tv;
	}

	private TextView getFooterView() {
		TextView tv = new TextView(this);
		tv.setMinHeight(CommonLib.getPixByDip(60));
		tv.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
		tv.setText(this.getString(R.string.more_lang));
		tv.setTextColor(getResources().getColor(R.color.item_title));
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonLib.startSearchAllApp(LangList.this,getPackageName());
			}
		});
		return tv;
	}
}
