/*
 * Builds a title-less screen of three tabs, each hosting another preference activity started from
 * that activity's own intent. onCreate must request the no-title feature before setContentView,
 * then installTabHost passes the tab host to installCustomTabs, which adds the tabs in order, each
 * with a custom indicator view. The three indicator helpers differ only in the layout they
 * inflate, and each sets the tab's title string on that layout's button.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.caltelix.msg.R;

public class MessagingPreferenceActivity extends BaseTabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because the platform rejects
		// window features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_tab_host);

		installTabHost();
	}

	private void installTabHost() {
		TabHost tabHost = this.getTabHost();
		
		installCustomTabs(tabHost);
	}
	
	private void installCustomTabs(TabHost tabHost) {
		// Tabs appear in the order they are added, and the tags base, advanced and other identify
		// them to the tab host. Each tab's content is an intent, which the tab host runs as an
		// embedded activity.
		tabHost.addTab(tabHost.newTabSpec("base")
				.setIndicator(getContactsIndicatorView(R.string.pref_tab_base, 0))
				.setContent(PreferenceBaseActivity.getLanchIntent(this)));
		tabHost.addTab(tabHost.newTabSpec("advanced")
				.setIndicator(getGroupIndicatorView(R.string.pref_tab_advanced, 0))
				.setContent(PreferenceAdvancedActivity.getLanchIntent(this)));
		tabHost.addTab(tabHost.newTabSpec("other")
				.setIndicator(getRecentIndicatorView(R.string.pref_tab_plugins, 0))
				.setContent(PreferencePluginsActivity.getLanchIntent(this)));
	}

	private View getContactsIndicatorView(int titleId, int iconId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent, so the tab widget supplies its layout parameters
		// when it attaches it.
		final View indicator = inflater.inflate(R.layout.contact_tab_indicator,
				null);

		Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
		btnIndicator.setText(getResources().getString(titleId));

		return indicator;
	}
	private View getGroupIndicatorView(int titleId, int iconId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View indicator = inflater.inflate(R.layout.group_tab_indicator,
				null);

		Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
		btnIndicator.setText(getResources().getString(titleId));

		return indicator;
	}
	private View getRecentIndicatorView(int titleId, int iconId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View indicator = inflater.inflate(R.layout.recent_tab_indicator,
				null);

		Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
		btnIndicator.setText(getResources().getString(titleId));

		return indicator;
	}
}
