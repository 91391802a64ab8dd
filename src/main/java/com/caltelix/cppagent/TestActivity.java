/*
 * A test screen that switches on and initializes AgentManager when created, and offers one
 * options-menu item that opens it. It empties its container when paused and makes the title text
 * visible again when resumed.
 */
package com.caltelix.cppagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TestActivity extends Activity {
	LinearLayout container = null;
	TextView titleView = null;
	View footerView = null;
	View headerView = null;

	private void handleMenuItem() {
		AgentManager.open(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2130903076);
		AgentManager.setEnabled(true);
		AgentManager.init(this.getApplicationContext());
		container = (LinearLayout) findViewById(R.id.mainContainer);
		titleView = (TextView) findViewById(R.id.myTextView);
		titleView.setTextSize(20);
		titleView.setOnClickListener(new TitleClickListener(this));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 2012, 0, 2131165184)
				.setIcon(2130837663);
		return true;
	}

	/**
	 * Item 2012 opens AgentManager and reports false, while any other item reports true with no
	 * further handling.
	 */
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean returnVal = true;
		int id = menuItem.getItemId();
		switch (id) {
		case 2012:
			this.handleMenuItem();
			returnVal = false;
			return returnVal;
		default:
			return returnVal;
		}
	}

	protected void onPause() {
		// Every child of the container is dropped on each pause, and onResume below only restores
		// the title's visibility, not these views.
		container.removeAllViews();
		super.onPause();
	}

	protected void onResume() {
		titleView.setVisibility(View.VISIBLE);
		super.onResume();
	}
}
