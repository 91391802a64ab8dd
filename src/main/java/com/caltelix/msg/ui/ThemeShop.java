/*
 * Sets up a tabbed screen with a local theme tab that shows LocalThemeActivity and an online theme
 * tab that shows OnlineThemeListActivity; each tab gets an inflated button indicator titled from a
 * string resource.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.caltelix.msg.R;

public class ThemeShop extends BaseTabActivity {

    /**
     * A plain explicit intent with no extras.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, ThemeShop.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_tab_host);

        installTabHost();
    }

    private void installTabHost() {
        TabHost tabHost = getTabHost();
        installCustomTabs(tabHost);
    }

    private void installCustomTabs(TabHost tabHost) {
        // The tab tags "local_theme" and "online_theme" are the keys the TabHost uses to identify
        // each tab.
        tabHost.addTab(tabHost.newTabSpec("local_theme")
                .setIndicator(createContactTabIndicator(R.string.local_theme, 0))
                .setContent(LocalThemeActivity.getLaunchIntent(this)));

        tabHost.addTab(tabHost.newTabSpec("online_theme")
                .setIndicator(createGroupTabIndicator(R.string.online_theme, 0))
                .setContent(OnlineThemeListActivity.getLaunchIntent(this)));
    }

    /**
     * Inflates the contact-tab indicator layout without a parent and sets the title text on its
     * button.
     */
    private View createContactTabIndicator(int titleId, int drawableId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_tab_indicator, null /* root */);

        Button btnIndicator = (Button) v.findViewById(R.id.btn_indicator);
        btnIndicator.setText(getResources().getString(titleId));

        return v;
    }

    /**
     * Works the same way as createContactTabIndicator but uses the group-tab layout, so the second
     * tab has its own look.
     */
    private View createGroupTabIndicator(int titleId, int drawableId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.group_tab_indicator, null /* root */);

        Button btnIndicator = (Button) v.findViewById(R.id.btn_indicator);
        btnIndicator.setText(getResources().getString(titleId));

        return v;
    }

}
