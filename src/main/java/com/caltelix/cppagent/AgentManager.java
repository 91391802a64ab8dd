package com.caltelix.cppagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;

/**
 * The agent: init keeps the application context, setEnabled switches it on or off, and open shows
 * the agent's panel (a WeightedLinearLayout sized by its weights) over the given activity.
 */
public class AgentManager {
	private static final String TAG = "AgentManager";

	private static Context sContext = null;

	private static boolean sEnabled = false;

	public static void init(Context context) {
		sContext = context;
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void open(Activity activity) {
		// Needs both setEnabled(true) and init; otherwise only a log line is written.
		if (!sEnabled || sContext == null) {
			Log.d(TAG, "agent not opened: " + (sEnabled ? "not initialized" : "disabled"));
			return;
		}
		// Built on the activity, not the stored context, because a dialog needs an activity window
		// to show.
		Dialog panel = new Dialog(activity);
		panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
		panel.setContentView(R.layout.agent_dialog);
		panel.setCanceledOnTouchOutside(true);
		panel.show();
	}
}
