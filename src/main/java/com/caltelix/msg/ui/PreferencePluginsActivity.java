package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.caltelix.msg.R;
import com.caltelix.msg.ui.PluginGridAdapter.PluginItem;

import java.util.ArrayList;

/**
 * With this class, we can to entry different preferences.
 */
public class PreferencePluginsActivity extends Activity {
    private static final String TAG = "PreferencePluginsActivity";
    private GridView mGridView;
    /**
     * Backing list for the grid adapter. It is cleared and rebuilt in place on every onStart.
     */
    private ArrayList<PluginItem> mItems = new ArrayList<PluginItem>();

    /**
     * Add the basic items to ArrayList mItems,
     * It is for Language and Theme resource.
     */
    private void initBasicItems() {
        Log.v(TAG, "initBasicItems");
        PluginItem item_lang = new PluginItem(this, "com.caltelix.msg.ui",
                getResources().getString(R.string.pref_title_lang),
                R.drawable.ic_pref_plugin_lang);
        // After a clear the list is empty, so index 0 and then index 1 are valid. The check relies
        // on PluginItem equality.
        if (!mItems.contains(item_lang)) {
            mItems.add(0, item_lang);
        }

        PluginItem item_theme = new PluginItem(this, "com.caltelix.msg.ui",
                getResources().getString(R.string.pref_title_pref_theme),
                R.drawable.ic_pref_plugin_theme);
        if (!mItems.contains(item_theme)) {
            // The theme item must stay at index 1, because the click handler maps position 1 to
            // the theme list.
            mItems.add(1, item_theme);
        }
    }

    /**
     * Add the plugin items passed by other package to ArrayList mItems,
     */
    private void initPluginItems() {
        Log.v(TAG, "initPluginItems");
        ArrayList<PluginItem> pluginItems = PluginGridAdapter.getPluginDatas(this);
        for (PluginItem item : pluginItems) {
            // Plugin items go after the two basic items, and equal items are added only once.
            if (!mItems.contains(item)) {
                mItems.add(item);
                Log.v(TAG, "pluginItem: " + item.toString());
            }
        }
        Log.v(TAG, "After init, mItems: " + mItems.toString());
    }

    /**
     * Add the items(basic and plugin) to ArrayList mItems,
     * Basic items means resources for language and theme, which will occupy the
     * first and second positions of the list;
     * Plugin items means resources for other plugin, will be added to ArrayList
     * after the first and second positions
     */
    private void initItems() {
        initBasicItems();
        initPluginItems();
    }

    /**
     * Reset the ArrayList to original status.
     */
    private void resetItems() {
        if (null != mItems) {
            mItems.clear();
        }
        initItems();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        Log.v(TAG, "===============onCreate===============");
        super.onCreate(icicle);
        setContentView(R.layout.preference_plugins);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding on every start picks up plugins installed or removed while the screen was
        // stopped. A new adapter is set each time.
        resetItems();

        PluginGridAdapter adapter = new PluginGridAdapter(this, mItems);
        mGridView =
                (GridView) PreferencePluginsActivity.this
                        .findViewById(R.id.preference_plugins_gridview);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new ItemClickListener());
        Log.v(TAG, "grid view has been loaded!");
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(TAG, "===========================onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "===========================onResume");
    }

    /**
     * Handle the event when clicking the Plugin Item in grid view.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        PackageManager pm = PreferencePluginsActivity.this.getPackageManager();

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PluginItem item = (PluginItem) parent.getItemAtPosition(position);

            Intent intent;
            // Positions 0 and 1 hold the items placed first by initBasicItems. Reordering those
            // items needs a matching change here.
            if (0 == position) {// language list
                intent = LangList.getLaunchIntent(getApplicationContext());
            } else if (1 == position) {// theme list
                intent = ThemeShop.getLaunchIntent(getApplicationContext());
            } else {// other plugin
                String packageName = item.mPackageName;
                // Returns null when the package is not installed or has no launcher activity, and
                // then the click is ignored.
                intent = pm.getLaunchIntentForPackage(packageName);
            }
            Log.v(TAG, "position: " + position + "intent: " + intent);
            if (intent != null) {
                // NEW_TASK is required because the start goes through the application context, not
                // the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        }

    }
    
    public static Intent getLanchIntent(Context context)
    {
    	return new Intent(context, PreferencePluginsActivity.class);  
    }
}
