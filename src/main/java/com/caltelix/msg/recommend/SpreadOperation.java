package com.caltelix.msg.recommend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.caltelix.msg.R;

/**
 * Opens a market link (a theme, plugin or app page) for the user.
 */
public class SpreadOperation {

    /** Returns false, with a toast, when no app handles the link. */
    public static boolean searchMarket(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an activity has no task of its own, and Android refuses to start
        // an activity from it without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.market_unavaliable, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
