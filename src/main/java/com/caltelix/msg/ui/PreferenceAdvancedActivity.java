/*
 * Runs a settings screen built from R.xml.preferences_advanced. onCreate inflates the tree, wires
 * change listeners, fills summaries from stored values, then overwrites titles, summaries and
 * entry labels from string resources. Stored-value changes arrive in onSharedPreferenceChanged,
 * which reloads the matching Cache entry, SmileyParser or lock-pattern state and refreshes
 * summaries. Clicks on certain rows open VibrateFreqDialog or ThemeList, or a dialog built here
 * that applies or deletes custom UI config files of three types. That dialog, its adapter and the
 * Delete handler share the activity fields mCurrentWhichSelected and mIsSelected.
 */
package com.caltelix.msg.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.MmsConfig;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.customui.CustomUIConfigHeader;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.security.ChooseLockPattern;
import com.caltelix.msg.security.IntentWatcherService;
import com.caltelix.msg.security.LockPatternUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SmileyParser;
import com.caltelix.msg.widget.CheckBoxListPreference;
import com.caltelix.msg.widget.EditTextPreference;
import com.caltelix.msg.widget.ListPreference;
import com.caltelix.msg.widget.RingtonePreference;
import com.caltelix.msg.widget.ScanFontPreference;
import com.caltelix.msg.widget.TabMenu;
import com.caltelix.msg.widget.dialog.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * With this activity, users can set preferences for MMS and enable or disable
 * notifications of new messages.
 */
public class PreferenceAdvancedActivity extends BasePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Popup menu toggled from onMenuOpened, which checks it for null before use.
     */
    private TabMenu mTabMenu;
    Preference mThemePref;
    /**
     * The two vibrate-frequency rows are plain Preferences, not ListPreferences. Their summaries
     * are built by hand from the stored string through MessageUtils.getVibrateModeSelectedItem,
     * and a click on either opens VibrateFreqDialog instead of a list.
     */
    Preference mVibrateSuccessFreqMode;
    Preference mVibrateFailedFreqMode;
    /**
     * Layout with id pref_advanced_ad_layout from R.layout.pref_advanced; onStart shows or hides
     * it.
     */
    private LinearLayout mPrefAdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.preferences_title);

        setContentView(R.layout.pref_advanced);

        // Every method called after this uses its findPreference results without a null check. The
        // XML must therefore hold each key they look up, with the cast type, or onCreate throws.
        addPreferencesFromResource(R.xml.preferences_advanced);

        // Registers with the default preferences from PreferenceHelper. onResume registers again
        // through getPreferenceScreen().getSharedPreferences(), and onPause unregisters only from
        // the latter.
        PreferenceHelper.getDefPref(this).registerOnSharedPreferenceChangeListener(this);
        initPreferences();
        // initListSummary runs before resetPreferenceString. So the fixed summaries that
        // resetPreferenceString gives the emoji, date format, date adjustment and MMS size lists
        // replace the entry text set here, until a change to that key reaches
        // updateListPrefSummary.
        initListSummary();
        resetPreferenceString();

        // Looked up here, after setContentView, so that onStart, which always follows onCreate,
        // can use it.
        mPrefAdLayout = (LinearLayout) this.findViewById(R.id.pref_advanced_ad_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every onStart rather than once, so the visibility is recomputed each time the
        // activity comes back into view.
        if (MmsApp.IS_PRO_KEY_INSTALLED) {
            mPrefAdLayout.setVisibility(View.GONE);
        } else {
            mPrefAdLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initPreferences() {

        // Kept in fields because initListSummary and updateListPrefSummary later set the summaries
        // of these rows.
        mVibrateSuccessFreqMode = findPreference("pref_key_vibrate_successed_freq");

        mVibrateFailedFreqMode = findPreference("pref_key_vibrate_failed_freq");

        mThemePref = findPreference("pref_key_theme");

        // Language Support
        final CheckBoxPreference enableLangSupport = (CheckBoxPreference) findPreference("pref_key_enable_lang_support");
        // Returning false stops the framework from applying newValue itself; setChecked stores it
        // instead. Only after that does the Cache reload run, so the reload comes after the new
        // state is in place.
        enableLangSupport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                enableLangSupport.setChecked((Boolean) newValue);
                Cache.getInstance().reloadCurrentLangSupportEnable(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                return false;
            }
        });

        final CheckBoxListPreference listLangSupport = (CheckBoxListPreference) findPreference("pref_key_list_lang_support");
        // Unlike the checkbox listener above, this one sets the value itself and still returns
        // true. Each change triggers all three Cache reloads in order: the enable flag, the
        // language list, then the diacritical table.
        listLangSupport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                listLangSupport.setValue(newValue.toString());
                Cache.getInstance().reloadCurrentLangSupportEnable(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                Cache.getInstance().reloadCurrentLangSupport(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                Cache.getInstance().reloadCurrentDiacriticalTable(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                return true;
            }
        });
    }

    private void initListSummary() {
        // Only keys that already have a stored value are visited. A ListPreference that was never
        // written keeps its XML summary here.
        Map<String, ?> prefsMap = getPreferenceScreen().getSharedPreferences().getAll();
        Iterator<?> iter = prefsMap.entrySet().iterator();

        while (iter.hasNext()) {
            // Keys in getAll that have no row on this screen make findPreference return null. Null
            // fails the instanceof test below and is skipped.
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
            Preference pref = findPreference((String) entry.getKey());
            // The instanceof test is against the ListPreference imported from
            // com.caltelix.msg.widget, so only rows of that class get their current entry shown as
            // summary.
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }
        // A missing value defaults to the empty string, which is passed to
        // MessageUtils.getVibrateModeSelectedItem as is.
        String vibrateSuccessValue = PreferenceHelper.getDefPref(getApplicationContext()).getString(
                "pref_key_vibrate_successed_freq", "");
        String itemString = MessageUtils.getVibrateModeSelectedItem(PreferenceAdvancedActivity.this,
                vibrateSuccessValue);
        mVibrateSuccessFreqMode.setSummary(itemString);

        String vibrateFailValue = PreferenceHelper.getDefPref(getApplicationContext()).getString(
                "pref_key_vibrate_failed_freq", "");
        String itemString2 = MessageUtils.getVibrateModeSelectedItem(PreferenceAdvancedActivity.this,
                vibrateFailValue);
        mVibrateFailedFreqMode.setSummary(itemString2);

        // Language Support
        final CheckBoxPreference enableLangSupport = (CheckBoxPreference) findPreference("pref_key_enable_lang_support");
        // A Preference holds a single change listener, so these calls replace the ones set in
        // initPreferences with listeners that behave the same way.
        enableLangSupport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                enableLangSupport.setChecked((Boolean) newValue);
                Cache.getInstance().reloadCurrentLangSupportEnable(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                return false;
            }
        });

        final CheckBoxListPreference listLangSupport = (CheckBoxListPreference) findPreference("pref_key_list_lang_support");
        listLangSupport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                listLangSupport.setValue(newValue.toString());
                Cache.getInstance().reloadCurrentLangSupportEnable(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                Cache.getInstance().reloadCurrentLangSupport(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                Cache.getInstance().reloadCurrentDiacriticalTable(
                        PreferenceAdvancedActivity.this.getApplicationContext());
                return true;
            }
        });
    }

    /**
     * Refreshes one row's summary after its stored value changes. ListPreferences show their
     * current entry. The two vibrate-frequency rows re-read their stored string and map it through
     * MessageUtils.getVibrateModeSelectedItem. Any other preference is left unchanged.
     */
    private void updateListPrefSummary(Preference pref) {
        // findPreference returns null for a changed key that has no row on this screen, so a null
        // argument does nothing.
        if (pref != null) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            } else if ("pref_key_vibrate_successed_freq".equalsIgnoreCase(pref.getKey())) {
                String vibrateSuccessValue = PreferenceHelper.getDefPref(getApplicationContext()).getString(
                        "pref_key_vibrate_successed_freq", "");
                String itemString = MessageUtils.getVibrateModeSelectedItem(this, vibrateSuccessValue);
                mVibrateSuccessFreqMode.setSummary(itemString);
            } else if ("pref_key_vibrate_failed_freq".equalsIgnoreCase(pref.getKey())) {
                String vibrateFailValue = PreferenceHelper.getDefPref(getApplicationContext()).getString(
                        "pref_key_vibrate_failed_freq", "");
                String itemString2 = MessageUtils.getVibrateModeSelectedItem(this, vibrateFailValue);
                mVibrateFailedFreqMode.setSummary(itemString2);
            }
        }
    }

    /**
     * Receives the key whose stored value changed. Each key test is a separate if, so one key can
     * trigger several steps. The summary refresh runs for every key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // May be null when the key has no row here. Every use below either guards against null or
        // only compares the key string.
        Preference pref = findPreference(key);

        // A new emoji choice re-initialises SmileyParser with the application context.
        if ("pref_key_custom_emoji".equals(key)) {
            SmileyParser.init(getApplicationContext());
        }

        // Date format and date adjustment each reload only their own Cache entry.
        if ("pref_key_date_format".equals(key)) {
            Cache.getInstance().reloadDateFormatSetting(this);
        }

        if ("pref_key_date_adjustment".equals(key)) {
            Cache.getInstance().reloadDateAdjustment(this);
        }

        // Runs after the cache reloads above and before the vibrate validity check below.
        updateListPrefSummary(pref);
        // The non-short-circuit | evaluates both equals calls and gives the same result as ||.
        // Either vibrate key triggers PreferenceHelper.checkVirbratFreqValid.
        if ("pref_key_vibrate_successed_freq".equals(key)
                | "pref_key_vibrate_failed_freq".equals(key)) {
            PreferenceHelper.checkVirbratFreqValid(this);
        }

        // getKey() is dereferenced below, so a checkbox row reaching this branch must have a key.
        if (pref instanceof CheckBoxPreference) {
            if (pref.getKey().equalsIgnoreCase("pref_key_lock_pattern_enable")) {
                Context context = getApplicationContext();
                // The branch follows MessageUtils.isLockPatternEnabled rather than the checkbox
                // value passed in. When it is on, ChooseLockPattern is started and the watcher
                // service is started. When it is off, LockPatternUtils.flushPattern is called and
                // the service is stopped.
                if (MessageUtils.isLockPatternEnabled(context)) {
                    ChooseLockPattern.startDefault(context);
                    IntentWatcherService.startIntentWatcherService(context);
                } else {
                    LockPatternUtils.flushPattern();
                    IntentWatcherService.stopIntentWatcherService(context);
                }
            }

            // Toggling the system-MMS option restarts the watcher service, stop then start, only
            // while locking is on. With locking off, nothing is started or stopped.
            if (pref.getKey().equalsIgnoreCase("pref_key_lock_pattern_system_mms_enable")) {
                Context context = getApplicationContext();
                if (MessageUtils.isLockPatternEnabled(context)) {
                    IntentWatcherService.stopIntentWatcherService(context);
                    IntentWatcherService.startIntentWatcherService(context);
                }
            }
        }
    }

    /**
     * Id of the clear-search-history confirmation built in onCreateDialog. Any other id is passed
     * to the superclass.
     */
    static final int CONFIRM_CLEAR_SEARCH_HISTORY_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case CONFIRM_CLEAR_SEARCH_HISTORY_DIALOG:
                // The OK handler clears the application's recent search suggestions. If
                // getRecentSuggestions returns null, nothing is cleared. Cancel is given no
                // listener of its own.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirm_clear_search_title).setMessage(R.string.confirm_clear_search_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SearchRecentSuggestions recent = ((MmsApp) getApplication()).getRecentSuggestions();
                                if (recent != null) {
                                    recent.clearHistory();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).setIcon(android.R.drawable.ic_dialog_alert);
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One placeholder item keeps the options menu non-empty, so the menu key reaches
        // onMenuOpened.
        menu.add("menu");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Each menu-key press toggles mTabMenu at the bottom of the list view. Returning false
        // keeps the system options menu from being displayed.
        if (mTabMenu != null) {
            if (mTabMenu.isShowing()) {
                mTabMenu.dismiss();
            } else {
                mTabMenu.showAtLocation(getListView(), Gravity.BOTTOM, 0, 0);
            }
        }
        return false;
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Each key test is its own if, and keys are compared ignoring case. Only the theme row
        // returns true without calling super. The custom-manage and vibrate rows open their dialog
        // and still pass the click to super. Example: a click on pref_key_manage_bubble_custom
        // calls showCustomManageListDialog(2), then ret takes the super result.
        boolean ret;
        // Custom UI types: 1 = conversation list, 2 = bubble, 3 = single message
        if ("pref_key_manage_list_custom".equalsIgnoreCase(preference.getKey())) {
            showCustomManageListDialog(1);
        }

        if ("pref_key_manage_bubble_custom".equalsIgnoreCase(preference.getKey())) {
            showCustomManageListDialog(2);
        }

        if ("pref_key_manage_message_custom".equalsIgnoreCase(preference.getKey())) {
            showCustomManageListDialog(3);
        }

        if ("pref_key_vibrate_failed_freq".equalsIgnoreCase(preference.getKey())) {
            showVibrateFreqDialog("pref_key_vibrate_failed_freq");
        }

        if ("pref_key_vibrate_successed_freq".equalsIgnoreCase(preference.getKey())) {
            showVibrateFreqDialog("pref_key_vibrate_successed_freq");
        }

        if ("pref_key_theme".equalsIgnoreCase(preference.getKey())) {
            startActivity(new Intent(this, ThemeList.class));
            ret = true;
        } else {
            ret = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return ret;
    }

    /**
     * VibrateFreqDialog learns which setting to edit from the preference key passed in the
     * "com.caltelix.msg.vibrate.mode" extra.
     */
    private void showVibrateFreqDialog(String action) {
        // The preference key itself is the extra value, so from this screen VibrateFreqDialog gets
        // either pref_key_vibrate_failed_freq or pref_key_vibrate_successed_freq.
        Intent queryVibrateFreq = new Intent();
        queryVibrateFreq.putExtra("com.caltelix.msg.vibrate.mode", action);
        queryVibrateFreq.setClass(getApplicationContext(), VibrateFreqDialog.class);
        startActivity(queryVibrateFreq);

    }

    /**
     * Builds a single-choice list of the custom config headers for one UI type, given as 1, 2 or 3
     * by onPreferenceTreeClick. Picking a row only marks it. Apply loads the marked file, and
     * Delete removes it and refreshes the list in place. A null or empty header list shows a toast
     * instead of a dialog.
     */
    private void showCustomManageListDialog(final int customUIType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.custom_manage_list_title));

        // This directory path for the type is used to list headers here. The Delete handler
        // rebuilds the same path when it reloads the Cache map.
        final String configFilePath = CustomUIManager.getPathByName(customUIType);
        final ArrayList<CustomUIConfigHeader> configHeaders = CustomUIManager.getCustomHeaderList(configFilePath);

        if (configHeaders != null && configHeaders.size() != 0) {
            final CustomConfigAdapter adapter = new CustomConfigAdapter(this, configHeaders);

            CustomUIConfigHeader header = CustomUIManager.getConfigHeader(CustomUIManager
                    .getCurrentConfigFile(customUIType));

            // The header of the active config pre-marks its row. Its index comes from
            // CustomUIConfigHeader.equals, and a miss gives -1. When no header is found,
            // mCurrentWhichSelected keeps whatever an earlier dialog left, and mIsSelected is not
            // touched.
            if (header != null) {
                adapter.setSelectedItem(header);
                mCurrentWhichSelected = setCurrentWhichSelected(configHeaders, header);
            }

            // A row click records its index for the Delete handler and marks its header.
            // notifyDataSetChanged only requests a redraw, which runs after setSelectedItem, so
            // the new row shows as checked. false goes to MessageUtils.wantDialogDismiss on every
            // path where the list stays in use. true is passed where the dialog finishes.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCurrentWhichSelected = which;
                    adapter.notifyDataSetChanged();
                    adapter.setSelectedItem(configHeaders.get(which));
                    MessageUtils.wantDialogDismiss(dialog, false);
                }
            });

            // Apply passes only the file name of the marked header's mFilePath, together with the
            // UI type, so a path such as dir/name becomes name. With nothing marked, it only
            // finishes the dialog.
            builder.setPositiveButton(R.string.custom_apply, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter.getSelectedItem() != null) {
                        File f = new File(adapter.getSelectedItem().mFilePath);
                        CustomUIManager.changeAndLoadCustomConfig(customUIType, f.getName());
                    }
                    MessageUtils.wantDialogDismiss(dialog, true);
                }
            });

            // Delete needs both a marked header and mIsSelected. After a delete, mIsSelected is
            // cleared, so a second press without marking a new row takes the else branch and
            // finishes the dialog. Example: with rows [A, B, C] and C marked,
            // mCurrentWhichSelected is 2, and after the delete the list shows [A, B].
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter.getSelectedItem() != null && mIsSelected) {
                        File f = new File(adapter.getSelectedItem().mFilePath);
                        // The file is deleted through CustomUIManager.deleteConfigFile first. The
                        // in-memory list, the Cache map and the adapter are updated afterwards.
                        CustomUIManager.deleteConfigFile(f, customUIType);

                        MessageUtils.wantDialogDismiss(dialog, false);
                        mIsSelected = false;

                        // If mCurrentWhichSelected is -1 or past the end, remove throws
                        // IndexOutOfBoundsException. The catch then finishes the dialog, with the
                        // file already deleted.
                        try {
                            configHeaders.remove(mCurrentWhichSelected);

                            // The Cache map for this type is rebuilt on a new thread from the same
                            // directory path. The adapter refresh below does not wait for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String configFilePath = CustomUIManager.getPathByName(customUIType);
                                    Cache.getInstance().reloadCustomManageHashMap(configFilePath, customUIType);
                                }
                            }).start();

                            adapter.notifyDataSetChanged();

                            // When the last header has been removed, a toast reports it and the
                            // dialog is finished.
                            if (configHeaders == null || configHeaders.size() == 0) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.custom_manage_list_deleted),
                                        Toast.LENGTH_SHORT).show();
                                MessageUtils.wantDialogDismiss(dialog, true);
                            }

                        } catch (Exception e) {
                            MessageUtils.wantDialogDismiss(dialog, true);
                        }
                    } else {
                        MessageUtils.wantDialogDismiss(dialog, true);
                    }
                }
            });

            // The back key passes true to MessageUtils.wantDialogDismiss. Returning false leaves
            // the key to the dialog's default handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        MessageUtils.wantDialogDismiss(dialog, true);
                    return false;
                }
            });

            builder.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.custom_none_manage_list), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Index, in the current header list, of the row the Delete button removes; -1 when none is
     * known. It is shared by every dialog this activity builds and is not reset between them.
     */
    private int mCurrentWhichSelected = -1;
    /**
     * Set by CustomConfigAdapter.setSelectedItem and cleared after a delete. The Delete button
     * acts only while it is true.
     */
    private boolean mIsSelected = false;

    /**
     * Adapter over the header list passed in. It keeps that same list object, so removing from
     * configHeaders and calling notifyDataSetChanged updates the rows. The marked header decides
     * which radio button is checked.
     */
    class CustomConfigAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        ArrayList<CustomUIConfigHeader> mData;
        private CustomUIConfigHeader mSelectedItem;

        public CustomConfigAdapter(Context context, ArrayList<CustomUIConfigHeader> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
        }

        /**
         * Also sets the activity's mIsSelected. Marking any row, including the pre-selection when
         * the dialog opens, therefore enables the Delete button.
         */
        public void setSelectedItem(CustomUIConfigHeader item) {
            mSelectedItem = item;
            mIsSelected = true;
        }

        public CustomUIConfigHeader getSelectedItem() {
            return mSelectedItem;
        }

        @Override
        public int getCount() {
            // Reads the live list, so a removal shows after the next notifyDataSetChanged.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they shift down by one for rows after a deleted one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.custom_mange_list_item, null);
                holder = new ViewHolder();
                holder.subject = (TextView) convertView.findViewById(R.id.item);
                holder.button = (RadioButton) convertView.findViewById(R.id.button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The radio button is cleared first because a recycled row keeps the check state of
            // the row it showed before. Only the row whose header equals mSelectedItem is checked
            // again.
            holder.button.setChecked(false);

            if (mSelectedItem != null && mSelectedItem.equals(mData.get(position))) {
                holder.button.setChecked(true);
            }

            holder.subject.setText(mData.get(position).mName);
            return convertView;
        }

        class ViewHolder {
            TextView subject;
            RadioButton button;
        }
    }

    /**
     * Returns the header's position through indexOf, which relies on CustomUIConfigHeader.equals.
     * Gives -1 when either argument is null or no item matches. Example: a header equal to the
     * second of three items gives 1.
     */
    private int setCurrentWhichSelected(ArrayList<CustomUIConfigHeader> data, CustomUIConfigHeader header) {
        if (header == null || data == null) {
            return -1;
        }

        int selected = data.indexOf(header);

        return selected;
    }

    /**
     * Overwrites titles, summaries, dialog titles and entry labels of the rows from string
     * resources at runtime. Each lookup is cast and used directly, so each key must exist in
     * R.xml.preferences_advanced with the cast type, or this throws during onCreate.
     */
    private void resetPreferenceString() {
        PreferenceScreen mainScreen = (PreferenceScreen) findPreference("pref_key_system_setting");
        mainScreen.setTitle(getString(R.string.preferences_title));
        mainScreen.setSummary(getString(R.string.preferences_title));

        // Emoji Settings
        ListPreference custom_emoji = (ListPreference) findPreference("pref_key_custom_emoji");
        custom_emoji.setTitle(getString(R.string.pref_title_custom_emoji));
        custom_emoji.setSummary(getString(R.string.pref_summary_custom_emoji));
        custom_emoji.setEntries(getResources().getStringArray(R.array.pref_entries_custom_emoji));
        custom_emoji.setDialogTitle(getString(R.string.pref_title_custom_emoji));

        // Date Format
        ListPreference date_format = (ListPreference) findPreference("pref_key_date_format");
        date_format.setTitle(getString(R.string.pref_title_date_format));
        date_format.setSummary(getString(R.string.pref_summary_date_format));
        date_format.setEntries(getResources().getStringArray(R.array.pref_entries_date_format));
        date_format.setDialogTitle(getString(R.string.pref_title_date_format));

        // Date Adjustment
        ListPreference date_adjustment = (ListPreference) findPreference("pref_key_date_adjustment");
        date_adjustment.setTitle(getString(R.string.pref_title_date_adjustment));
        date_adjustment.setSummary(getString(R.string.pref_summary_date_adjustment));
        date_adjustment.setEntries(getResources().getStringArray(R.array.pref_entries_date_adjustment));
        date_adjustment.setDialogTitle(getString(R.string.pref_title_date_adjustment));

        // Language Support
        CheckBoxPreference enable_lang_support = (CheckBoxPreference) findPreference("pref_key_enable_lang_support");
        enable_lang_support.setTitle(getString(R.string.pref_title_enable_lang_support));
        // Checkbox rows given setSummaryOn and setSummaryOff show one text while checked and the
        // other while unchecked. Rows given only setSummary show the same text in both states.
        enable_lang_support.setSummaryOn(getString(R.string.pref_summary_enable_lang_support));
        enable_lang_support.setSummaryOff(getString(R.string.pref_summary_disable_lang_support));

        // Current Support Language
        CheckBoxListPreference list_lang_support = (CheckBoxListPreference) findPreference("pref_key_list_lang_support");
        list_lang_support.setTitle(getString(R.string.pref_title_list_lang_support));
        list_lang_support.setSummary(getString(R.string.pref_summary_list_lang_support));
        list_lang_support.setEntries(getResources().getStringArray(R.array.pref_entries_list_lang_support));
        list_lang_support.setDialogTitle(getString(R.string.pref_title_list_lang_support));
        

        // Nickname
        CheckBoxPreference nickname = (CheckBoxPreference) findPreference("pref_key_enable_nickname");
        nickname.setTitle(getString(R.string.pref_title_enable_nickname));
        nickname.setSummary(getString(R.string.pref_summary_enale_nickname));

        EditTextPreference nicknameInput = (EditTextPreference) findPreference("pref_key_nickname_caltelix");
        nicknameInput.setTitle(getString(R.string.pref_title_nickname));
        nicknameInput.setSummary(getString(R.string.pref_summary_nickname));
        nicknameInput.setDialogTitle(getString(R.string.pref_summary_nickname));

        // ---------------------------------------------------------------------------
        // notification settings
        PreferenceScreen notification_settings = (PreferenceScreen) findPreference("pref_notification_settings");
        notification_settings.setTitle(getString(R.string.pref_notification_settings_title));
        notification_settings.setSummary(getString(R.string.pref_notification_settings_title));

        PreferenceScreen notification = (PreferenceScreen) findPreference("pref_key_notification");
        notification.setTitle(getString(R.string.pref_title_notification_settings));
        notification.setSummary(getString(R.string.pref_summary_notification_settings));

        // ---------------------------------------------------------------------------
        // General Failed Setting
        PreferenceScreen failed_settings = (PreferenceScreen) findPreference("pref_key_failed_setting");
        failed_settings.setTitle(getString(R.string.pref_title_failed_setting));
        failed_settings.setSummary(getString(R.string.pref_summary_failed_settings));

        // Failed Ringtone Setting
        PreferenceCategory ringtone_failed_setting = (PreferenceCategory) findPreference("pref_ringtone_setting_failed");
        ringtone_failed_setting.setTitle(getString(R.string.pref_title_notification_ringtone));

        // Success Ringtone Setting Title
        PreferenceCategory ringtone_success_setting = (PreferenceCategory) findPreference("pref_ringtone_setting_success");
        ringtone_success_setting.setTitle(getString(R.string.pref_title_notification_ringtone));

        // Failed Ringtone Choose
        RingtonePreference failed_ringtone = (RingtonePreference) findPreference("pref_key_failed_ringtone");
        failed_ringtone.setTitle(getString(R.string.pref_title_notification_ringtone));

        // Successed Ringtone Choose
        RingtonePreference successed_ringtone = (RingtonePreference) findPreference("pref_key_successed_ringtone");
        successed_ringtone.setTitle(getString(R.string.pref_title_notification_ringtone));

        // --------------------------------------------------------------------
        // Successed Setting
        PreferenceScreen Successed_setting_screen = (PreferenceScreen) findPreference("pref_key_successed_setting_screen");
        Successed_setting_screen.setTitle(getString(R.string.pref_title_successed_setting));
        Successed_setting_screen.setSummary(getString(R.string.pref_summary_successed_settings));

        // Successed Setting Title
        PreferenceCategory successed_setting_category = (PreferenceCategory) findPreference("pref_successed_setting_category");
        successed_setting_category.setTitle(getString(R.string.pref_notification_settings_title));

        // Failed Vibrate Setting Title
        PreferenceCategory vibrate_failed_setting = (PreferenceCategory) findPreference("pref_notification_vibrate_failed");
        vibrate_failed_setting.setTitle(getString(R.string.pref_title_notification_vibrate));

        // Success Vibrate Setting Title
        PreferenceCategory vibrate_success_setting = (PreferenceCategory) findPreference("pref_notification_vibrate_success");
        vibrate_success_setting.setTitle(getString(R.string.pref_title_notification_vibrate));

        // ---------------------------------------------------------------------
        // Lock Pattern
        // Lock Pattern Setting Title
        PreferenceCategory lock_pattern_setting = (PreferenceCategory) findPreference("pref_category_lock_pattern");
        lock_pattern_setting.setTitle(getString(R.string.pref_title_lock_pattern));

        // Enable Successed Vibrate
        CheckBoxPreference successed_enable = (CheckBoxPreference) findPreference("pref_key_enable_successed_vibrate");
        successed_enable.setTitle(getString(R.string.pref_title_success_delivery_notification_enabled));
        successed_enable.setSummaryOn(getString(R.string.pref_summary_success_delivery_notification_enabled));
        successed_enable.setSummaryOff(getString(R.string.pref_summary_success_delivery_notification_disabled));

        // Notification Mode Preference
        CheckBoxPreference notification_mode = (CheckBoxPreference) findPreference("pref_key_notification_mode");
        notification_mode.setTitle(getString(R.string.pref_title_notification_mode));
        notification_mode.setSummaryOn(getString(R.string.pref_summary_notification_mode_enabled));
        notification_mode.setSummaryOff(getString(R.string.pref_summary_notification_mode_disabled));

        // Failed Vibrate Setting
        ListPreference vibrate_when = (ListPreference) findPreference("pref_key_vibrate_failed_when");
        vibrate_when.setTitle(getString(R.string.pref_title_vibrate_mode));
        vibrate_when.setEntries(getResources().getStringArray(R.array.prefEntries_vibrateWhen));
        vibrate_when.setDialogTitle(getString(R.string.pref_title_vibrate_mode));

        Preference vibrate_mode = findPreference("pref_key_vibrate_failed_freq");
        vibrate_mode.setTitle(getString(R.string.pref_title_vibrate_freq));

        // Successed Vibrate Setting
        ListPreference successed_vibrate_when = (ListPreference) findPreference("pref_key_vibrate_successed_when");
        successed_vibrate_when.setTitle(getString(R.string.pref_title_vibrate_mode));
        successed_vibrate_when.setEntries(getResources().getStringArray(R.array.prefEntries_vibrateWhen));
        successed_vibrate_when.setDialogTitle(getString(R.string.pref_title_vibrate_mode));

        Preference successed_mode = findPreference("pref_key_vibrate_successed_freq");
        successed_mode.setTitle(getString(R.string.pref_title_vibrate_freq));

        /***************************************************************************************************
         * Popup Setting
         **************************************************************************************************/
        PreferenceScreen pref_key_popup = (PreferenceScreen) findPreference("pref_key_popup");
        pref_key_popup.setTitle(getString(R.string.pref_title_popup_setting));
        pref_key_popup.setSummary(getString(R.string.pref_summary_popup_setting));

        // Privacy
        CheckBoxPreference pref_key_privacy_popup = (CheckBoxPreference) findPreference("pref_key_privacy_popup");
        pref_key_privacy_popup.setTitle(getString(R.string.pref_title_show_popup_content));
        pref_key_privacy_popup.setSummary(getString(R.string.pref_summary_show_popup_content));

        // Mark As Read
        CheckBoxPreference pref_key_make_read_popup = (CheckBoxPreference) findPreference("pref_key_make_read_popup");
        pref_key_make_read_popup.setTitle(getString(R.string.pref_title_make_read_popup));
        pref_key_make_read_popup.setSummary(getString(R.string.pref_summary_make_read_popup));

        // Restrict
        CheckBoxPreference pref_key_restrict_popup = (CheckBoxPreference) findPreference("pref_key_restrict_popup");
        pref_key_restrict_popup.setTitle(getString(R.string.pref_title_restrict_popup));
        pref_key_restrict_popup.setSummary(getString(R.string.pref_summary_restrict_popup));

        /*******************************************************************************************************
         * Send&Rev Setting
         ******************************************************************************************************/
        PreferenceScreen pref_send_rev_settings = (PreferenceScreen) findPreference("pref_send_rev_settings");
        pref_send_rev_settings.setTitle(getString(R.string.pref_send_rev_title));
        pref_send_rev_settings.setSummary(getString(R.string.pref_send_rev_title));

        // MMS Size Limit
        ListPreference mms_size_limit_preference = (ListPreference) findPreference("pref_key_mms_size");
        mms_size_limit_preference.setTitle(getString(R.string.pref_title_mms_size));
        mms_size_limit_preference.setSummary(getString(R.string.pref_summary_mms_size));
        mms_size_limit_preference.setEntries(getResources().getStringArray(R.array.pref_entries_mms_size));
        mms_size_limit_preference.setDialogTitle(getString(R.string.pref_title_mms_size));
        // The MMS size setting is read by MmsConfig, so the new value is saved before MmsConfig is
        // reloaded.
        mms_size_limit_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((ListPreference) preference).setValue(newValue.toString());
                MmsConfig.init(getApplicationContext());

                return true;
            }
        });

        // SMS Delivery Reports
        CheckBoxPreference sms_delivery_reports = (CheckBoxPreference) findPreference("pref_key_sms_delivery_reports");
        sms_delivery_reports.setTitle(getString(R.string.pref_title_sms_delivery_reports));
        sms_delivery_reports.setSummary(getString(R.string.pref_summary_sms_delivery_reports));

        // Send Sms By Enter Key
        CheckBoxPreference send_sms_by_enter_key = (CheckBoxPreference) findPreference("pref_key_send_sms_by_enterkey");
        send_sms_by_enter_key.setTitle(getString(R.string.pref_title_send_sms_by_enterkey));
        send_sms_by_enter_key.setSummary(getString(R.string.pref_summary_send_sms_by_enterkey));

        // Signature
        CheckBoxPreference enable_signature = (CheckBoxPreference) findPreference("pref_key_enable_signature");
        enable_signature.setTitle(getString(R.string.pref_title_enable_signature));
        enable_signature.setSummary(getString(R.string.pref_summary_enable_signature));

        // Signature
        EditTextPreference signature = (EditTextPreference) findPreference("pref_key_signature");
        signature.setTitle(getString(R.string.pref_title_signature));
        signature.setSummary(getString(R.string.pref_summary_signature));
        signature.setDialogTitle(getString(R.string.pref_summary_signature));

        // Long Message Truncation
        CheckBoxPreference long_message_truncation = (CheckBoxPreference) findPreference("pref_key_long_message_truncation");
        long_message_truncation.setTitle(getString(R.string.pref_title_long_message_truncation));
        long_message_truncation.setSummary(getString(R.string.pref_summary_long_message_truncation));

        // Disable Notification in CalteLix
        CheckBoxPreference disable_other_notifications = (CheckBoxPreference) findPreference("pref_key_disable_other_notifications");
        disable_other_notifications.setTitle(getString(R.string.pref_title_caltelix_notification_enabled));
        disable_other_notifications.setSummaryOn(getString(R.string.pref_summary_caltelix_notification_enabled));
        disable_other_notifications.setSummaryOff(getString(R.string.pref_summary_caltelix_notification_disabled));

        // Timestamp Setting
        CheckBoxPreference timestamp_setting = (CheckBoxPreference) findPreference("pref_key_timestamp_fix");
        timestamp_setting.setTitle(getString(R.string.pref_title_timestamp_setting));
        timestamp_setting.setSummary(getString(R.string.pref_summary_timestamp_setting));

        // Only Show Mobile Number
        CheckBoxPreference only_show_mobile_number = (CheckBoxPreference) findPreference("pref_key_only_show_mobile_number");
        only_show_mobile_number.setTitle(getString(R.string.pref_title_only_show_mobile_number));
        only_show_mobile_number.setSummaryOn(getString(R.string.pref_summary_only_show_mobile_number_enable));
        only_show_mobile_number.setSummaryOff(getString(R.string.pref_summary_only_show_mobile_number_disable));

        // Cursor Position
        CheckBoxPreference cursor_position = (CheckBoxPreference) findPreference("pref_key_cursor_position");
        cursor_position.setTitle(getString(R.string.pref_title_cursor_position));
        cursor_position.setSummaryOn(getString(R.string.pref_summary_cursor_position_enable));
        cursor_position.setSummaryOff(getString(R.string.pref_summary_cursor_position_disable));

        /***************************************************************************************************************
         * Custom Setting
         **************************************************************************************************************/
        PreferenceScreen pref_custom_setting = (PreferenceScreen) findPreference("pref_custom_setting");
        pref_custom_setting.setTitle(getString(R.string.pref_screen_custom_setting));
        pref_custom_setting.setSummary(getString(R.string.pref_screen_custom_setting));

        ScanFontPreference importfont = (ScanFontPreference) findPreference("pref_key_scan_font");
        importfont.setTitle(getString(R.string.pref_title_package));

        /**************************************************************
         * Conversation List Setting
         **************************************************************/
        PreferenceCategory conv_list_category = (PreferenceCategory) findPreference("pref_key_conversation_list_category");
        conv_list_category.setTitle(getString(R.string.pref_title_conversation_list_category));

        // Msg List
        PreferenceScreen conversation_list_msg_list = (PreferenceScreen) findPreference("pref_key_msg_list");
        conversation_list_msg_list.setTitle(getString(R.string.pref_title_msg_list));
        conversation_list_msg_list.setSummary(getString(R.string.pref_summary_msg_list));

        // Manage Custom
        Preference mange_custom_list = findPreference("pref_key_manage_list_custom");
        mange_custom_list.setTitle(getString(R.string.pref_title_manage_custom));
        mange_custom_list.setSummary(getString(R.string.pref_summary_manage_custom));

        // Conversation Category
        PreferenceCategory conversation_category = (PreferenceCategory) findPreference("pref_key_conversation_category");
        conversation_category.setTitle(getString(R.string.pref_title_conversation_category));

        PreferenceScreen conversation_msg_list = (PreferenceScreen) findPreference("pref_key_conversation");
        conversation_msg_list.setTitle(getString(R.string.pref_title_conversation));
        conversation_msg_list.setSummary(getString(R.string.pref_summary_conversation));

        // Manage Custom
        Preference mange_custom_bubble = findPreference("pref_key_manage_bubble_custom");
        mange_custom_bubble.setTitle(getString(R.string.pref_title_manage_custom));
        mange_custom_bubble.setSummary(getString(R.string.pref_summary_manage_custom));

        // Single Message Category
        PreferenceCategory grouped_message_category = (PreferenceCategory) findPreference("pref_key_single_message_category");
        grouped_message_category.setTitle(getString(R.string.pref_title_single_message_category));

        PreferenceScreen view_msg = (PreferenceScreen) findPreference("pref_key_view_msg");
        view_msg.setTitle(getString(R.string.pref_title_view_msg));
        view_msg.setSummary(getString(R.string.pref_summary_view_msg));

        // Manage Custom
        Preference mange_custom_message = findPreference("pref_key_manage_message_custom");
        mange_custom_message.setTitle(getString(R.string.pref_title_manage_custom));
        mange_custom_message.setSummary(getString(R.string.pref_summary_manage_custom));

        // other category
        PreferenceCategory other_category = (PreferenceCategory) findPreference("pref_key_other_category");
        other_category.setTitle(getString(R.string.pref_title_other_custom));

        PreferenceScreen other_custom = (PreferenceScreen) findPreference("pref_key_other_custom");
        other_custom.setTitle(getString(R.string.pref_title_other_custom));
        other_custom.setSummary(getString(R.string.pref_summary_other_custom));

        CheckBoxPreference display_counter = (CheckBoxPreference) findPreference("pref_key_show_message_counter");
        display_counter.setTitle(getString(R.string.pref_title_show_message_counter));
        display_counter.setSummary(getString(R.string.pref_summary_show_message_counter));

        CheckBoxPreference display_recent = (CheckBoxPreference) findPreference("pref_key_show_recent_contact");
        display_recent.setTitle(getString(R.string.pref_title_show_recent_contact));

        CheckBoxPreference display_failed = (CheckBoxPreference) findPreference("pref_key_show_failure_icon");
        display_failed.setTitle(getString(R.string.pref_title_show_failure_icon));
        display_failed.setSummary(getString(R.string.pref_summary_show_failure_icon));

        CheckBoxPreference display_mms = (CheckBoxPreference) findPreference("pref_key_show_mms_icon");
        display_mms.setTitle(getString(R.string.pref_title_show_mms_icon));
        display_mms.setSummary(getString(R.string.pref_summary_show_mms_icon));

        // -----------------------------------------------------------------------------------------
        // Safe Settings
        PreferenceScreen safe_Settings = (PreferenceScreen) findPreference("pref_safe_setting");
        safe_Settings.setTitle(getString(R.string.pref_screen_safe_setting));
        safe_Settings.setSummary(getString(R.string.pref_screen_safe_setting));

        // -----------------------------------------------------------------------------------------
        // About Caltelix
        PreferenceScreen about_caltelix = (PreferenceScreen) findPreference("pref_about_caltelix");
        about_caltelix.setTitle(getString(R.string.pref_title_about_caltelix));
        about_caltelix.setSummary(getString(R.string.pref_title_about_caltelix));

        // -----------------------------------------------------------------------------------------
        // Lock Pattern
        PreferenceScreen lockpattern_screen = (PreferenceScreen) findPreference("pref_key_lock_pattern_choose_pattern");
        lockpattern_screen.setTitle(getString(R.string.pref_title_lock_pattern_choose_pattern));

        CheckBoxPreference lockPatternEnable = (CheckBoxPreference) findPreference("pref_key_lock_pattern_enable");
        lockPatternEnable.setTitle(R.string.pref_title_lock_pattern_enable);

        CheckBoxPreference visiblePatternEnable = (CheckBoxPreference) findPreference("pref_key_lock_pattern_visible_pattern_enable");
        visiblePatternEnable.setTitle(R.string.pref_title_lock_pattern_visible_pattern_enable);

        CheckBoxPreference tactileFeedbackEnable = (CheckBoxPreference) findPreference("pref_key_lock_pattern_tactile_feedback_enable");
        tactileFeedbackEnable.setTitle(R.string.pref_title_lock_pattern_tactile_feedback_enable);

        CheckBoxPreference mmsPatternEnable = (CheckBoxPreference) findPreference("pref_key_lock_pattern_system_mms_enable");
        mmsPatternEnable.setTitle(R.string.pref_title_lock_pattern_system_mms_enable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CheckBoxPreference pref_key_lock_pattern_enable = (CheckBoxPreference) findPreference("pref_key_lock_pattern_enable");
        // Set on every resume from MessageUtils.isLockPatternEnabled, not from the row's own
        // stored value.
        pref_key_lock_pattern_enable.setChecked(MessageUtils.isLockPatternEnabled(getApplicationContext()));
        CheckBoxPreference pref_key_enable_nickname = (CheckBoxPreference) findPreference("pref_key_enable_nickname");
        // The nickname option is disabled while MessageUtils.isBubbleView reports true and enabled
        // otherwise.
        pref_key_enable_nickname.setEnabled(!MessageUtils.isBubbleView(this));
        // Paired with the unregister in onPause, so changes made while paused do not reach
        // onSharedPreferenceChanged through this registration.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Builds an explicit intent for this activity from any given context.
     */
    public static Intent getLanchIntent(Context context) {
        return new Intent(context, PreferenceAdvancedActivity.class);
    }

}
