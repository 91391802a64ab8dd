/*
 * Lets the user pick an app to receive a recommendation text. getShareIntent builds a plain-text
 * ACTION_SEND intent whose subject and body come from string resources. onCreate asks
 * PackageManager for the activities that accept that intent, and TargetAdapter shows each one's
 * icon and label. A tap rebuilds the same intent, pins it to the chosen activity, starts it and
 * finishes this screen.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;

import java.util.List;

/**
 * Shares the app (TabMenu's share item, CommonLib.shareMe): lists the installed apps that send
 * text, and hands the recommendation text to the one chosen.
 */
public class ShareActivity extends Activity {
	private PackageManager mPackageManager;
	/**
	 * Filled once in onCreate; list positions index into it, for both the adapter and the click
	 * handler.
	 */
	private List<ResolveInfo> mTargets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share);
		mPackageManager = getPackageManager();
		// Flags 0 apply no extra filter; an empty result shows the list's empty view.
		mTargets = mPackageManager.queryIntentActivities(getShareIntent(), 0);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(new TargetAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ResolveInfo target = mTargets.get(position);
				// A fresh intent is built here and given an explicit component, so it goes
				// straight to the chosen activity.
				Intent intent = getShareIntent();
				intent.setComponent(new ComponentName(target.activityInfo.packageName,
						target.activityInfo.name));
				startActivity(intent);
				// Finishing here means Back from the target app does not return to this list.
				finish();
			}
		});
	}

	private Intent getShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_content));
		return intent;
	}

	private class TargetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTargets.size();
		}

		@Override
		public Object getItem(int position) {
			return mTargets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a row is inflated only when the list supplies none.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.share_item, parent, false);
			}
			ResolveInfo target = mTargets.get(position);
			((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(target.loadIcon(mPackageManager));
			((TextView) convertView.findViewById(R.id.name)).setText(target.loadLabel(mPackageManager));
			return convertView;
		}
	}
}
