/*
 * Collects static helpers the messaging app calls from many places: device and telephony identity,
 * package and store queries, screen and touch geometry, dialogs, file deletion, XML text cleanup,
 * MD5 hashing, media frame capture and a batch insert into the message database. Most methods are
 * independent and take the caller's Context, but several keep results in static fields that are
 * filled on first use and then reused for the life of the process. The SDK level, the telephony
 * values, the version name and the storage flags are cached this way, so a value read once is not
 * re-read unless a setter overrides it. The seen-field flag is set at once and may change later
 * when a background query fails.
 */
package com.caltelix.msg.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.util.HexDump;
import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.MsgDatabaseHelper;
import com.caltelix.msg.provider.SmsDraft;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.ui.ShareActivity;
import com.caltelix.msg.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommonLib {

    private static String sSubscriberId = null;

    //获取总内存，返回数据以字节为单位。
    public static long sTotalMemory = getTotalMem();

    /**
     * Reads at most the first 1024 bytes of /proc/meminfo and scans for MemTotal. For a line
     * "MemTotal:  2048000 kB", the loop stops at the M, jumps 7 bytes to the final l of the key,
     * and extractMemValue then skips the colon and spaces and returns 2048000 * 1024 = 2097152000
     * bytes. A missing file, a failed read or a missing key all return 0; if read returns -1 the
     * loop does not run.
     */
    public static long getTotalMem() {
        byte[] mBuffer = new byte[1024];    
        try {    
            FileInputStream is = new FileInputStream("/proc/meminfo");    
            int len = is.read(mBuffer);    
            is.close();    
            for (int i = 0; i < len; i ++) {    
                if (matchText(mBuffer, i, "MemTotal")) {    
                    // Moves to the last letter of the key so extractMemValue starts scanning just
                    // before the colon; any non-digit is skipped there anyway.
                    i += 7;    
                    return extractMemValue(mBuffer, i);    
                }    
            }    
        } catch (FileNotFoundException e ) {}    
        catch (IOException e) {}    
        return 0;
    }
    
    /**
     * Compares bytes to chars one by one, so it only works for ASCII text. The bounds test is
     * strict, so at least one byte must follow the match; a key ending exactly at the buffer end
     * is not reported.
     */
    public static boolean matchText(byte[] buffer, int index, String text){    
        boolean found = false;    
        final int N = text.length();       
        if ( (index + N) < buffer.length ) {    
            found = true;    
            for( int i=0 ; i<N ; i++ ) {    
                if( buffer[index+i] != text.charAt(i) ) {    
                    found = false;    
                    break;    
                }    
            }    
        }     
        return found;    
    }    
    
    /**
     * Skips non-digits until the first digit on the current line, reads the run of digits and
     * returns it times 1024, since meminfo reports kB. It returns 0 if a newline or the buffer end
     * comes first. The digits go through Integer.parseInt, so a run larger than the int range
     * throws NumberFormatException.
     */
    public static long extractMemValue( byte[] buffer, int index ) {    
        while( index < buffer.length && buffer[index] != '\n' ) {    
            if( buffer[index] >= '0' && buffer[index] <= '9' ) {    
                int start = index;    
                index++;      
                while( index < buffer.length && buffer[index] >= '0'     
                          && buffer[index] <= '9' ) index++;    
                // The four-argument byte constructor puts each byte in the low half of a char,
                // which is enough for ASCII digits.
                String str = new String(buffer,0,start,index-start);    
                return ((long)Integer.parseInt(str)) * 1024;    
            }    
            index++;    
        }    
        return 0;    
    }

    private static String sDevicesId = null;


    /**
     * Caches the device id from the first successful call. A null result is not cached, so the
     * next call asks TelephonyManager again.
     */
    public static String getIMEI(Context context) {
        if (sDevicesId == null) {
            TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            sDevicesId = tManager.getDeviceId();
        }
        return sDevicesId;
    }

    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    public static String getTimeZoneId() {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        tz.inDaylightTime(new Date());
        return "" + tz.getID();
    }
    
    /**
     * Same caching rule as getIMEI: the first non-null subscriber id is kept for the process, and
     * null results are retried.
     */
    public static String getSubscriberId(Context context) {
        if (sSubscriberId == null) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sSubscriberId = tManager.getSubscriberId();
        }
        return sSubscriberId;
    }

    public static String getIMSI(Context context) {
        return getSubscriberId(context);
    }

    /**
     * Falls back to defaultImsi when the cached id is null or empty.
     */
    public static String getIMSI(Context context, String defaultImsi) {
        String imsi = getSubscriberId(context);
        if(!TextUtils.isEmpty(imsi)) {
            return imsi;
        }
        return defaultImsi;
    }

    private static String sVersionName;

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell a missing package from
     * version code 0.
     */
    public static int getBuildId(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 128);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same as getBuildId for any package name; a package that is not installed gives 0 and a
     * logged stack trace.
     */
    public static int getTargetBuildId(Context context,String pkgname) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgname, 128);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Concatenating "" turns a null versionName into the string "null". If the lookup throws, the
     * field stays null and the next call tries again.
     */
    public static String getVersionName(Context context) {
        if (sVersionName == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 128);
                sVersionName = packageInfo.versionName + "";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return sVersionName;
    }

    public static void installApk(Context context, File apkFile){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A non-Activity context has no task to start into, so startActivity without
        // FLAG_ACTIVITY_NEW_TASK would throw there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    public static void uninstallPackage(Context context, String pkgName) {
        Uri packageURI = Uri.fromParts("package", pkgName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(intent);
    }

    /**
     * Counts the package as present when at least one activity resolves for an intent limited to
     * that package. Any exception from the query gives false.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setPackage(pkgName);
        boolean isPackageInstalled = false;
        try {
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if(list != null && list.size() > 0) {
                isPackageInstalled = true;
            }
        } catch (Exception e) {

        }
        return isPackageInstalled;
    }

    public static void showSimpleDialog(Context context, int dialogTitle, int dialogMsg) {
        new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMsg)
                    .setNeutralButton(android.R.string.yes, null)
                    .show();
    }

    private static String sOperatorName = null;
    /**
     * Caches the first non-null operator name; later network changes are not picked up.
     */
    public static String getNetworkOperatorName(Context context) {
        if (sOperatorName == null) {
            TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            sOperatorName = tManager.getNetworkOperatorName();
        }
        return sOperatorName;
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Relies on getPackageInfo throwing NameNotFoundException to tell that the com.android.vending
     * package is absent.
     */
    public static boolean isMarketInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean gotIt = false;

        try{
            packageManager.getPackageInfo("com.android.vending", 0);
            gotIt = true;
        }catch(PackageManager.NameNotFoundException e){
            gotIt = false;
        }

        return gotIt;
    }
    
    /**
     * The channel id from the manifest meta-data is checked before store presence. Two channel ids
     * get fixed web links, and all others open the store app if installed, else the store's web
     * page. The result of getChId is used without a null check, so the meta-data key must exist.
     */
    public static void startSearchApp(Context context, String packageName){
        String chid = getChId(context);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        //为Amazon一个渠道单独使用跳转处理方式
        if(chid.equals("CHID_AMAZON_ANDROIDMARKET")){
            intent.setData(Uri.parse(String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", packageName)));
        }else if(chid.equals("CHID_VODAFONE_ANDROIDMARKET")){
            intent.setData(Uri.parse("http://www.msgapp.example/?lang=en"));
        }
        
        else if(isMarketInstalled(context)){
            intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));
        }else{
            intent.setData(Uri.parse(String.format("https://market.android.com/details?id=%s",packageName)));
        }
        context.startActivity(intent);        
    }
    
    /**
     * Uses the same branch order as startSearchApp but lists every app of one publisher. On the
     * store paths the package name is not used at all.
     */
    public static void startSearchAllApp(Context context, String packageName){
        String chid = getChId(context);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        if(chid.equals("CHID_AMAZON_ANDROIDMARKET"))
        {
            intent.setData(Uri.parse(String.format("http://www.amazon.com/gp/mas/dl/android?p=%s&showAll=1", packageName)));
        }else if(chid.equals("CHID_VODAFONE_ANDROIDMARKET")){
            intent.setData(Uri.parse("http://www.msgapp.example/?lang=en"));
        }
        
       else if(isMarketInstalled(context)){
            intent.setData(Uri.parse(String.format("market://search?q=pub:\"Sample Publisher\"")));
        }else{
            intent.setData(Uri.parse(String.format("http://market.android.com/search?q=pub:\"Sample Publisher\"")));
        }
        context.startActivity(intent);        
    }
 
    /**
     * Same choice as startSearchApp, except the fallback web link uses http and the URL is built
     * by concatenation.
     */
    public static void startViewAppDetail(Context context, String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String chid = getChId(context);

        if(chid.equals("CHID_AMAZON_ANDROIDMARKET")){
            intent.setData(Uri.parse(String.format("http://www.amazon.com/gp/mas/dl/android?p=%s",pkgName)));
        }else if(chid.equals("CHID_VODAFONE_ANDROIDMARKET")){
            intent.setData(Uri.parse("http://www.msgapp.example/?lang=en"));
        }else if(isMarketInstalled(context)) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
        } else {
            intent.setData(Uri.parse("http://market.android.com/details?id=" + pkgName));
        }
        
        context.startActivity(intent);
    }

    /**
     * Adds a zero-size footer, 2 px high and GONE, so the list draws a divider below its last real
     * item.
     */
    public static void enableListBottomLine(Context context, ListView listView) {
        if (null != context && null != listView) {
            TextView emputyView = new TextView(context);
            emputyView.setHeight(2);
            emputyView.setVisibility(View.GONE);
            listView.addFooterView(emputyView);
        }
    }

    /**
     * Uses the density that DisplayMetrics.setToDefaults fills in, not a view's own metrics, and
     * truncates. With density 1.5, 10 dip gives 15 px and 7 dip gives 10 px (10.5 truncated).
     */
    public static int getPixByDip(float dip){
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();

        return (int)(metrics.density * dip);
    }

    /**
     * Inverse of getPixByDip with the same density and truncation: 30 px at density 1.5 gives 20.
     */
    public static int getSpByPix(float pix){
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();

        return (int)(pix / metrics.density);
    }

    /**
     * Parsed once from Build.VERSION.SDK and shared by the synchronized SDK checks below; they all
     * lock on the class, so the lazy fill happens only once.
     */
    private static Integer SDK;

    public static synchronized boolean isFroyoSDK() {
        if (SDK == null) {
            SDK = Integer.parseInt(Build.VERSION.SDK);
        }
        return SDK.intValue() >= 8;
    }
    
    private static String TAG = "CommonLib";
    
    public static synchronized boolean isIcsSDK() {
        if (SDK == null) {
            SDK = Integer.parseInt(Build.VERSION.SDK);
        }
        Log.d(TAG, "SDK: "+ SDK);
        return SDK.intValue() >= 14;
    }
    
    public static synchronized boolean isJellyBeanSDK() {
        if (SDK == null) {
            SDK = Integer.parseInt(Build.VERSION.SDK);
        }
        Log.d(TAG, "SDK: "+ SDK);
        return SDK.intValue() >= 16;
    }

    public static synchronized int getSDKVersion() {
        if (SDK == null) {
            SDK = Integer.parseInt(Build.VERSION.SDK);
        }
        return SDK;
    }

    private static HashMap<String, ApplicationInfo> sNetApps = null;


    private static Integer sHasSeenField = null;
    private static Integer sIsOphone = null;

    public static String getBuildNumberOfAboutPhone(){
    	Log.d(TAG, "getBuildNumberOfAboutPhone:"+Build.DISPLAY);
        return Build.DISPLAY;
    }

    /**
     * Can return true on the first call before the background query has finished. If that query
     * later throws, calls after that return false.
     */
    public static synchronized boolean hasSeenField() {
        Log.d(TAG, "hasSeenField:"+sHasSeenField);
        if(sHasSeenField == null){
            initHasSeenField(MmsApp.getApplication().getApplicationContext());
        }
        return sHasSeenField == 1;
    }

    // Assumes the field exists and clears the flag if a background query on it fails
    private static void initHasSeenField(final Context context) {
        if (sHasSeenField == null) {
            if (!isFroyoSDK()) {
                sHasSeenField = 0;
                return;
            } else {
                sHasSeenField = 1;
                // The query runs off the calling thread. Its only job is to see whether asking for
                // the two columns throws; the cursor is closed at once.
                runInNewThread(new Runnable() {

                    public void run() {
                        try {
                            Cursor cursor = context.getContentResolver().query(
                                    Telephony.Sms.CONTENT_URI, new String[] {
                                            "seen", "error_code"
                                    }, null, null, null);
                            if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            sHasSeenField = 0;
                        }
                    }
                });
            }
        }
        Log.d(TAG, "initHasSeenField sHasSeenField:"+sHasSeenField);
    }

    public static void hideInputKeyBoard(View view) {
        // peekInstance does not create the manager, so if none exists yet the call does nothing.
        InputMethodManager imm = InputMethodManager.peekInstance();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showInputKeyBoard(View view) {
        InputMethodManager imm = InputMethodManager.peekInstance();
        if (imm != null && view != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void sleepCurrentThread(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an adapter position into a child index by subtracting the first visible position. A
     * position that is not on screen gives null from getChildAt.
     */
    public static View getListItemView(ListView listView, int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    public static int getListItemPosition(ListView listView, MotionEvent e1) {
        int x = (int)e1.getX();
        int y = (int)e1.getY();

        return listView.pointToPosition(x, y);
    }

    /**
     * getHitRect is in the parent's coordinates, so the event's x and y must be in that same frame
     * for the test to mean anything.
     */
    public static boolean isInRectArea(MotionEvent ev, View view) {
        boolean result = false;
        if (null != view && null != ev) {
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            Rect frame = new Rect();
            view.getHitRect(frame);
            if (frame.contains(x, y)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same test as isInRectArea, but the hit rect is grown by 10 dip on every side. With density
     * 2, a 100x40 px view accepts touches in a 140x80 px area.
     */
    public static boolean isInAllowedRecArea(MotionEvent event, View view) {
        boolean result = false;
        if (null != view && null != event) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            int pixByDip = getPixByDip(10);
            Rect rect = new Rect();
            view.getHitRect(rect);
            rect.set(rect.left - pixByDip, rect.top - pixByDip, rect.right + pixByDip,
                    rect.bottom + pixByDip);
            if (rect.contains(x, y)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Only handles directories: a plain file reaches cleanDirectory and throws
     * IllegalArgumentException. Children are removed first because File.delete fails on a
     * non-empty directory. A failure to delete the directory itself is only logged.
     */
    public static void deleteDirectory(File file) {
        if (file.exists()) {
            cleanDirectory(file);
            if (!file.delete()) {
                String message = "Unable to delete directory " + file + ".";
                Log.e(TAG, message);
            }
        }
    }

    private static void cleanDirectory(File file) {
        if (file.exists() == false) {
            String message = file + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (file.isDirectory() == false) {
            String message = file + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        // listFiles returns null on an I/O error, in which case nothing is removed and
        // deleteDirectory's own delete then fails and logs.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File currentFile = files[i];
                try {
                    // A failed child deletion is ignored and the loop moves on, so one locked file
                    // does not stop the rest from being removed.
                    forceDelete(currentFile);
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Subdirectories recurse through deleteDirectory. For files, exists() is read before delete so
     * a failure can be reported as "not found" or "unable to delete".
     */
    private static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent) {
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    /**
     * Not cancelable, so the caller must dismiss it when the work ends.
     */
    public static ProgressDialog createDeletingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getText(R.string.pdg_msg_deleting));
        dialog.setCancelable(false);

        return dialog;
    }

    public static ProgressDialog createMovingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getText(R.string.pdg_msg_moving));
        dialog.setCancelable(false);

        return dialog;
    }

    public static ProgressDialog createProgressDialog(Context context, int resId) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getText(resId));
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Runs the given Runnable on the positive button, on the thread that delivers the dialog
     * click. A null Runnable just lets the dialog close.
     */
    private static class DeleteListener implements DialogInterface.OnClickListener {
        private final Runnable mRunnable;

        public DeleteListener(Runnable runnable) {
            mRunnable = runnable;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    /**
     * Null or empty title and message fall back to the generic confirm title and delete text. The
     * negative button has no listener and only dismisses.
     */
    public static void showDeleteDialog(Context context, Runnable runnable, CharSequence title,
            CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (TextUtils.isEmpty(title)) {
            builder.setTitle(R.string.confirm_dialog_title);
        } else {
            builder.setTitle(title);
        }

        if (TextUtils.isEmpty(message)) {
            builder.setMessage(R.string.dg_msg_delete);
        } else {
            builder.setMessage(message);
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes, new DeleteListener(runnable));
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private static Boolean sIsSDCardAvalible;

    /**
     * Checks storage on the first call only; later calls return the cached value until
     * setSDCardAvalible replaces it.
     */
    public static synchronized boolean isSDCardAvalible() {
        Log.d(TAG, "isSDCardAppAvalible : "+sIsSDCardAvalible);
        if (sIsSDCardAvalible == null) {
            sIsSDCardAvalible = isExternalStorageAvalible();
        }
        return sIsSDCardAvalible;
    }

    public static void setSDCardAvalible(boolean available) {
        Log.d(TAG, "isSDCardAvalible : "+available);
        sIsSDCardAvalible = available;
    }

    public static void shareMe(Context context) {
        context.startActivity(new Intent(context, ShareActivity.class));
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities with the default category, the ones startActivity
     * can resolve this intent to. Any exception gives false.
     */
    public static boolean isAppHandleMime(Context context, Intent intent) {
        boolean isAppExist = false;
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if(list != null && list.size() > 0) {
                isAppExist = true;
            }
        } catch (Exception e) {
            
        }
        
        return isAppExist;
    }
    
    /**
     * Probes for the class by name, so the result depends on the running platform, not on the
     * Context.
     */
    public static boolean isSupportScaleGesture(Context context) {
        try {
            Class.forName("android.view.ScaleGestureDetector");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Dont support ScaleGestureDetector");
            return false;
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included, with exactly these parameter
     * types; any failure gives false.
     */
    public static boolean isSupportSuchMethod(Class clazz, String method , Class ... args) {
        try {
            clazz.getMethod(method, args);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "NO SUCH METHOD:" + method);
            return false;
        }
    }
    
    /**
     * Registers the listener before starting the lookup so it does not miss the update. An empty
     * string adds no listener.
     */
    public static void asyncUpdateContact(String semiSepNumbers, Contact.UpdateListener addressView) {
        if (!TextUtils.isEmpty(semiSepNumbers)) {
            Contact.addListener(addressView);
            ContactList.getByNumbers(semiSepNumbers,false, false);
        }
    }

    /**
     * List version of the method above; a null or empty list does nothing.
     */
    public static void asyncUpdateContact(ArrayList<String> numberList, Contact.UpdateListener addressView) {
        if (null != numberList && numberList.size() > 0) {
            Contact.addListener(addressView);
            ContactList.getByNumbers(numberList,false, false);
        }
    }

    public static PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "CaltelixMsg Backup_Restore");
        // Not reference-counted, so a single release frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        return wakeLock;
    }
    
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        // The null and isHeld checks make releasing a null or already released lock do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Each disallowed character is replaced by a single space, so the length and the positions of
     * all other characters stay the same; a surrogate pair is kept, a lone half is replaced. Null
     * or empty input returns "".
     */
    public static String removeBadXMLChar(String in) {
        if (TextUtils.isEmpty(in)) {
            return "";
        }  
        StringBuilder out = new StringBuilder(in);
        int length = out.length();

        for (int i = 0; i < length; ++i) {
          char c = out.charAt(i);
          // A valid high/low pair is skipped as a unit, so its two halves never reach
          // isBadXMLChar. For "a" followed by a pair, i moves from 1 to 2 and the loop then goes
          // on at 3.
          if (Character.isHighSurrogate(c) && i + 1 < length
                  && Character.isLowSurrogate(out.charAt(i + 1))) {
              ++i;
          } else if (isBadXMLChar(c)) {
              // Replaces one char with one char, so length and the loop bound stay valid.
              out.replace(i, i+1, " ");
          }
        }
        return out.toString(); 

    }

    /**
     * Allows tab, newline, carriage return, space through U+D7FF and U+E000 through U+FFFD. Other
     * control chars, lone surrogates and U+FFFE and U+FFFF are disallowed.
     */
    public static boolean isBadXMLChar(char c) {
      return !(c == '\t' || c == '\n' || c == '\r'
          || (c >= ' ' && c <= '\uD7FF')
          || (c >= '\uE000' && c <= '\uFFFD')
          || (c >= 0x10000 && c <= 0x10FFFF));
    }

    /**
     * Separate from the storage state above: it starts true and changes only through
     * setSDCardAppAvalible.
     */
    private static boolean sIsSDCardAppAvalible = true;
    /**
     * Needs both the directory to exist and the state to be MEDIA_MOUNTED. A read-only mount does
     * not count.
     */
    public static boolean isExternalStorageAvalible() {
        File file = Environment.getExternalStorageDirectory();
        if(file.exists() == false){
            return false;
        }
        
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }
 
    public static boolean isSDCardAppAvalible() {
        Log.d(TAG, "isSDCardAppAvalible : "+sIsSDCardAppAvalible);
        return sIsSDCardAppAvalible;
    }

    public static String getColorString(int color) {
        // HexDump writes all four bytes of the int, alpha first, after the #.
        return "#" + HexDump.toHexString(color);
    }
    
    public static void setSDCardAppAvalible(boolean avalible) {
        Log.d(TAG, "setSDCardAppAvalible : "+avalible);
        sIsSDCardAppAvalible = avalible;
    }

    public static boolean isLeapYear(int year) {
        // && binds tighter than ||, so this reads (divisible by 4 and not by 100) or divisible by
        // 400. For example 100 gives false, 400 gives true and 4 gives true.
        return year%4 == 0 && year%100 != 0 || year%400 == 0;
    }

    public static void setMediaRetrieverMode(MediaMetadataRetriever mediaRetriever,
            int mode) {
        // Only SDK levels below 10 get the mode set; on newer levels the call does nothing.
        if (getSDKVersion() < 10) {
            setModeCompat(mediaRetriever, mode);
        }
    }

    /**
     * Calls setMode through reflection; if the method is missing or the call fails, the stack
     * trace is printed and the retriever is left as it was.
     */
    static void setModeCompat(MediaMetadataRetriever retriever, int mode) {
        Method setMode;
        try {
            setMode = MediaMetadataRetriever.class.getDeclaredMethod(
                    "setMode",int.class);
            setMode.invoke(retriever, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels below 10 use the captureFrame method and newer ones use getFrameAtTime with no
     * arguments, both through reflection. Any failure gives null.
     */
    public static Bitmap getMediaRetrieverFrame(MediaMetadataRetriever retriever) {
        Bitmap frame = null;
        if(getSDKVersion() < 10){
            frame = captureFrameCompat(retriever);
        }else{
            try {
                Method method = retriever.getClass().getMethod("getFrameAtTime");
                frame = (Bitmap)method.invoke(retriever);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return frame;
    }

    static Bitmap captureFrameCompat(MediaMetadataRetriever retriever) {
        Bitmap cfb = null;
        try{
            Method captureFrame = MediaMetadataRetriever.class.getDeclaredMethod("captureFrame" );
            cfb = (Bitmap)captureFrame.invoke(retriever);
        }catch(Exception e){
            e.printStackTrace();
        }
        return cfb;
    }

    /**
     * Returns 0 for an empty name and also when no drawable of that name exists, since
     * getIdentifier reports 0 for that.
     */
    public static int getDrawableIdentifierByName(Context context, String identifierName) {
        int id = 0;

        if(!TextUtils.isEmpty(identifierName)) {
            try {
                id = context.getResources().getIdentifier(identifierName, "drawable", context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * GET_META_DATA loads each app's meta-data even though only package names are kept. Null
     * entries are skipped.
     */
    public static ArrayList<String> getAllPackageNames(Context context) {
        ArrayList<String> pkgNameList = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> pkgInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : pkgInfos) {
            if(info != null) {
                pkgNameList.add(info.packageName);
            }
        }

        return pkgNameList;
    }

    /**
     * Only finishes the Activity; any other context is left alone.
     */
    public static void showHome(Context context) {
        if(context instanceof Activity) {
            ((Activity)context).finish();
        }
    }
    
    /**
     * Runs the Runnable on an AsyncTask worker at minimum priority; a null Runnable is ignored.
     * AsyncTask.execute must be called from the main thread.
     */
    public static void runInNewThread(final Runnable runnable) {

        if (null != runnable) {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    runnable.run();
                    return null;
                }

            };
            asyncTask.execute();
        }
    }
    
    /**
     * Hashes the bytes from getBytes in the platform default charset. A missing MD5 algorithm
     * becomes a RuntimeException.
     */
    public static String calcMd5Checksum(final String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(plain.getBytes());
            return toHexString(digest.digest(), "");
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "toMd5(): "+ e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a prefix of the hex digest. A length longer than the digest string throws
     * StringIndexOutOfBoundsException.
     */
    public static String calcMd5Checksum(final String plain, int length) {
        return calcMd5Checksum(plain).substring(0, length);
    }
    
    /**
     * Each byte is written without zero padding, so 0x0A adds "a", not "0a", and a 16-byte digest
     * can give fewer than 32 characters. The delimiter is added after every byte, the last one
     * included.
     */
    private static String toHexString(final byte[] bytes, final String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toHexString(b&0xFF)).append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Changes the drawable passed in and returns that same object, so other users of a shared
     * drawable also see the filter.
     */
    public static Drawable getColorFiltDrawable(Drawable originDrawable, int color) {
        originDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return originDrawable;
    }

    /**
     * Returns "" only when the lookup throws, for example when the app has no meta-data bundle. A
     * missing key in an existing bundle returns null.
     */
    public static String getStringMetaData(Context context, String name) {
        String result = "";
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            result = bundle.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static String getChId(Context context) {
        return getStringMetaData(context, "UMENG_CHANNEL");
    }
    
    /**
     * Resource ids are set per package, so the app's own app_name id is first mapped by Cache into
     * the other package's id space. Any failure is logged and gives null.
     */
    public static String getExternalThemeName(Context context,String pkgName) {
        Context mine = null;
        String clockThemeName = null;
        try {
            mine = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
            int id = Cache.getInstance().getConverttedResourceId(context, pkgName,R.string.app_name);
            clockThemeName = mine.getResources().getString(id);
        } catch (Exception e) {
            Log.d(TAG,e.toString());
        }
        
        return clockThemeName;
    }
    
    /**
     * True only when three things hold: the last settings backup is at least 5 minutes old, backup
     * data exists, and no backup name is stored. A timestamp 2 minutes old gives false whatever
     * the other two values are.
     */
    public static boolean isNeedAutoBackupUserSettings(Context context) {
        long lastBackupTime = PreferenceHelper.getLastBackupSettingsTimestamp(context);
        long nowTime = System.currentTimeMillis();
        if (isInSameDay(lastBackupTime, nowTime)
                || TextUtils.isEmpty(PreferenceHelper.getBackupSettingsData(context))
                || !TextUtils.isEmpty(PreferenceHelper.getBackupSettingsName(context))) {
            return false;
        }
        
        return true;
    }
    /**
     * For example, 0 and 299999 count as the same day, while 0 and 300000 do not.
     */
    public static boolean isInSameDay(long time1, long time2) {
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        
        // Treated as the same day when less than 5 minutes apart
        return Math.abs(time1 - time2) < 300000;
    }
    
    private static WifiManager mWifiManager = null;
    /**
     * The WifiManager is cached from the first context passed in. A null MAC address comes back as
     * "".
     */
    public static String getMac(Context context) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress() == null ? "" : wifiInfo.getMacAddress();
    }
    
    @SuppressWarnings("unused")
    public static boolean isCaltelixUserId(Context context,Intent intent){
        int newMessageUserID = -1;
        try {
            newMessageUserID = intent.getIntExtra(Intent.EXTRA_UID, -1);
            int caltelixUserID =context.getPackageManager().getUidForSharedUser("com.caltelix.msg");
            if( caltelixUserID == newMessageUserID)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    public static boolean isDisplayOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /* Low resolution ( QVGA : 240x320 ) */
    public static boolean isQVGAScreen(Activity activity)
    {
    	boolean is_qvga_screen = false;
    	DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    	// Only exactly 120 dpi counts; every other density, low ones included, gives false.
    	if (120 == dm.densityDpi) {
    		is_qvga_screen = true;
    	}

    	return is_qvga_screen;
    }
    
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    
    /**
     * Takes the first account of the com.google type. No accounts, or any exception such as a
     * missing permission, gives "".
     */
    public static String getDefaultAccountName(Context context) {
        String acountName = "";
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts.length > 0) {
                Log.v(TAG, "-- got default google account name : " + accounts[0].name);
                acountName = accounts[0].name;
            } else {
                acountName = "";
            }
        } catch (Exception e) {

        }
        
        return acountName;
    }

    /**
     * Inserts every non-null row in one transaction on the app's writable database; the sql
     * argument is used as the table name. Each row must carry an integer label_id. The handler
     * gets one empty message per row just before its insert, so it can count progress. If any step
     * throws, endTransaction rolls back all rows and the exception goes on to the caller.
     */
    public static void excuteInsertInTransaction(Context context, String sql,
            ArrayList<ContentValues> valueses,Handler handler) {
        SQLiteDatabase db = MsgDatabaseHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        
        try {
            for (ContentValues contentValues : valueses) {
                if(contentValues !=null){
                    int type = contentValues.getAsInteger("label_id");
                    // Label 4 rows go to the draft table
                    if(type == 4){
                        handler.sendEmptyMessage(0);
                        db.insert("sms_draft", null, SmsDraft.getDraftValues(contentValues));
                    }else{
                        handler.sendEmptyMessage(0);
                        db.insert(sql, null, contentValues);
                    }   
                }
            }
            // Observers are notified inside the transaction, before it is marked successful.
            context.getContentResolver().notifyChange(MessageSummary.CONTENT_URI, null);
            context.getContentResolver().notifyChange(ThreadSummary.CONTENT_URI, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * True when the message is a message-waiting indication of either kind. Any exception from
     * these checks gives false.
     */
    public  static boolean  isVoiceMail(SmsMessage smsMessage){
        try {
            Log.d(TAG,"isVoiceMail smsMessage  isMwiDontStore:"+smsMessage.isMwiDontStore()+" isMWISetMessage:"+smsMessage.isMWISetMessage());
            return smsMessage.isMwiDontStore() || smsMessage.isMWISetMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
