/*
 * Shows a screen with no title bar from the applications_list layout, and removes every child of
 * its LinearLayout each time the activity starts or stops.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.caltelix.msg.R;

public class ApplicationsActivity extends Activity {

    private LinearLayout mLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.applications_list);

        mLayout = (LinearLayout) findViewById(R.id.layout);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check covers a layout that lacks R.id.layout.
        if (mLayout != null) {
            mLayout.removeAllViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLayout != null) {
            mLayout.removeAllViews();
        }
    }
}
