package com.caltelix.msg;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stands in for the device's search service, which Robolectric's SearchManager lacks (it knows no
 * searchable): an activity's searchable is read from the manifest as the device does, from its own
 * android.app.searchable, else from the android.app.default_searchable of the activity or of the
 * application. Registered for every test in robolectric.properties.
 */
@Implements(SearchManager.class)
public class ShadowSearchService {
    private static final String DEFAULT_SEARCHABLE = "android.app.default_searchable";

    /**
     * This returns null when neither the activity nor a default named by the activity or
     * application has a searchable.
     */
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed, since without it metaData is null and loadXmlMetaData finds
        // nothing. An activity missing from the manifest throws NameNotFoundException.
        ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
        SearchableInfo searchable = searchable(context, activity);
        if (searchable != null) {
            return searchable;
        }
        Bundle meta = activity.metaData;
        String target = meta == null ? null : meta.getString(DEFAULT_SEARCHABLE);
        // The application's meta-data is read only when the activity names no default.
        if (target == null) {
            meta = pm.getApplicationInfo(component.getPackageName(), PackageManager.GET_META_DATA).metaData;
            target = meta == null ? null : meta.getString(DEFAULT_SEARCHABLE);
        }
        if (target == null) {
            return null;
        }
        // A leading dot is relative to the package, as in the manifest: package p with ".Search"
        // gives "p.Search".
        if (target.startsWith(".")) {
            target = component.getPackageName() + target;
        }
        // Only one hop is made. The target's own default is not followed, so a target without
        // android.app.searchable gives null.
        return searchable(context, pm.getActivityInfo(new ComponentName(component.getPackageName(), target),
                PackageManager.GET_META_DATA));
    }

    /** The activity's own searchable, parsed by the platform's SearchableInfo; or null. */
    private static SearchableInfo searchable(Context context, ActivityInfo activity) throws Exception {
        XmlResourceParser xml = activity.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
        if (xml == null) {
            return null;
        }
        // getActivityMetaData is private in the platform class, hence the reflection. If its
        // parameter list differs, getDeclaredMethod throws NoSuchMethodException.
        Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
                XmlPullParser.class, ComponentName.class);
        parse.setAccessible(true);
        try {
            // The method is static, so there is no receiver.
            return (SearchableInfo) parse.invoke(null, context, xml,
                    new ComponentName(activity.packageName, activity.name));
        } finally {
            // The parser is closed whether parsing returns or throws.
            xml.close();
        }
    }
}
