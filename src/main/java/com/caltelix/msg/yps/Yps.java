/*
 * Detects which tracked values have changed since they were last saved. Named YpsMethod items are
 * registered, snapshotted once into the "meta-1" preferences, and later refreshed and compared
 * with that snapshot. register must run before init, because init writes only the items present at
 * that moment. It then sets a status flag so the snapshot is taken only once. diff refreshes every
 * item, reloads the stored strings and returns the keys whose values differ; sync writes chosen
 * keys back so they stop being reported.
 */
package com.caltelix.msg.yps;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltelix.msg.cloud.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Yps {
    /**
     * Last saved string per registered key, filled by loadStored; a value is null for a key that
     * was never written.
     */
    protected HashMap<String, String> mStored  =
        new HashMap<String, String>();
    /**
     * Registry of tracked items; registering the same key again replaces the earlier item.
     */
    protected HashMap<String, YpsMethod> mYpsItems = 
        new HashMap<String, YpsMethod>();
    protected Context mContext = null;

    public void register(String key, YpsMethod item) {
        mYpsItems.put(key, item);
    }

    public String getYpsItemValue(String key) {
        String ret = null;
        YpsMethod m = mYpsItems.get(key);
        if (m != null) {
            ret =  m.toString();
        }
        return ret;
    }

    public void init(Context context) {
        mContext = context;
        SharedPreferences prefs = mContext.getSharedPreferences("meta-1", 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean status = prefs.getBoolean("status", false);
        // Once status is true this block never runs again, so an item registered afterwards is
        // missing from the snapshot and diff reports it until synced, unless its value is empty.
        if (!status) {
            Iterator<Map.Entry<String, YpsMethod>> iter = mYpsItems.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, YpsMethod> entry = iter.next();
                String key = entry.getKey();
                YpsMethod item = entry.getValue();
                if (item != null) {
                    item.update();
                    Log.e("init", "KEY=" + key + " VALUE=" + item.toString());
                    editor.putString(key, item.toString());
                }
            }
            editor.putBoolean("status", true);
            editor.commit();
        }
    }

    public void loadStored() {
        SharedPreferences prefs = mContext.getSharedPreferences("meta-1", 
                Context.MODE_PRIVATE);
        boolean status = prefs.getBoolean("status", false);
        if (status) {
            Iterator<Map.Entry<String, YpsMethod>> iter = mYpsItems.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, YpsMethod> entry = iter.next();
                String key = entry.getKey();
                String value = prefs.getString(key, null);
                mStored.put(key, value);
            }
        } 
    }

    public void sync(ArrayList<String> keys) {
        if (keys != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("meta-1",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : keys) {
                // An unregistered key yields null here, and that null is what gets stored.
                String value = getYpsItemValue(key);
                editor.putString(key, value);
            }
            editor.commit();
        }
    }

    public void update() {
        Iterator<Map.Entry<String, YpsMethod>> iter = mYpsItems.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, YpsMethod> entry = iter.next();
            String key = entry.getKey();
            YpsMethod item = entry.getValue();
            item.update();
        }
    }

    public ArrayList<String> diff() {
        // Order matters: values refresh before the comparison, and stored values reload so that
        // earlier sync writes are seen.
        update();
        loadStored();
        ArrayList<String> changed = new ArrayList<String>();
        Iterator<Map.Entry<String, YpsMethod>> iter = mYpsItems.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, YpsMethod> entry = iter.next();
            String key = entry.getKey();
            YpsMethod item = entry.getValue();
            // Items whose reportChange returns false are never listed, whatever their value.
            if (item.reportChange()) {
                String stored = mStored.get(key);
                String latest = entry.getValue().toString();
                // Null and empty compare equal, so a missing stored value and an empty current
                // value count as unchanged.
                if (stored == null) {
                    stored = "";
                }
                if (latest == null) {
                    latest = "";
                }
                if (!latest.equals(stored)) {
                    Log.e("diff()", key + " CHANGED /"
                            + " STORED=" + stored + " LATEST=" + latest);
                    changed.add(key);
                }
            }
        }
        if (changed.isEmpty()) {
            // Callers get null, not an empty list, when nothing changed.
            changed = null;
        }
        return changed;
    }
}
