/*
 * Keeps the app's small persistent state in Android SharedPreferences behind one shared instance.
 * This covers the user id, app and language release info, feedback text, an update-check expiry
 * stamp, theme metadata and a few flags. init must be called with a Context first, because every
 * preference, provider and helper call goes through that stored context. Release data is written
 * only when its build id is newer, and it is then kept in a field so later reads return that
 * object instead of rebuilding it. Message-list entries go to the message provider, and theme
 * thumbnails are fetched by tasks run on Core.
 */
package com.caltelix.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import client.core.Core;
import client.core.model.Task;

import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.data.LanguageRelease;
import com.caltelix.msg.cloud.data.MrBeanMsg;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.data.CaltelixLog;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.cloud.data.Settings;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.cloud.task.HttpGetTask;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.log.MessagingLog;
import com.caltelix.msg.phone.ClientInfo;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.Storage;
import com.caltelix.user.CaltelixAccount;
import com.caltelix.user.CaltelixUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LocalStorage {

    /**
     * Created eagerly; its context stays null until init runs, so preference methods called before
     * that throw a NullPointerException.
     */
    private static LocalStorage sInstance = new LocalStorage();

    /**
     * Theme bitmap cache path under the external storage root, computed once when the class loads.
     */
    public static final String CALTELIX_BMP_DIR_THEME = Environment.getExternalStorageDirectory()
        + "/CALTELIX/cache/theme";

    /**
     * Context set by init and used for every preference read and write, provider call and helper
     * call in this class.
     */
    private Context sContext = null;
    /**
     * In-memory copy of the newest app release, set by saveNewRelease or lazily by getNewRelease,
     * both under the instance lock.
     */
    private CaltelixRelease mRelease = null;
    /**
     * In-memory copy of the newest language release, handled the same way as mRelease through the
     * language methods.
     */
    private LanguageRelease mLangRelease = null;

    /**
     * Private so that getInstance is the only way to reach the instance.
     */
    private LocalStorage() {
        
    }

    public static LocalStorage getInstance() {
        return sInstance;
    }

    /**
     * Must run before any other method that touches preferences; calling it again replaces the
     * context used from then on.
     */
    public void init(Context context) {
        sContext = context;
    }

    /**
     * Returns the debugging server host, read from the preferences when the config file exists.
     */
    public String getDebugServerHost() {
        String ip;
        // The presence of the marker file switches the debug host, port and ads address together
        // from built-in defaults to values kept in preferences.
        if (isConfigFileExist()) {
            ip = PreferenceHelper.getDebugServerHost(sContext);
        } else {
            ip = "192.168.48.81";
        }
        return ip;
    }

    /**
     * Returns the debugging server port, read from the preferences when the config file exists.
     */
    public int getDebugServerPort() {
        int port;
        if (isConfigFileExist()) {
            port = PreferenceHelper.getDebugServerPort(sContext);
        } else {
            port = 5222;
        }
        return port;
    }
    
    public String getDebugAdsIpConfig() {
        String ip;
        if(isConfigFileExist()) {
            ip = PreferenceHelper.getDebugAdsIp(sContext);
        }else {
            ip = "192.168.48.81:5222";
        }
        return ip;
    }

    /**
     * get the file, true exist
     */
    public boolean isConfigFileExist() {
        // Only existence is checked; the file's content is never read here.
        String filePath = Environment.getExternalStorageDirectory() + "/caltelix_config_ip";
        File file = new File(filePath);
        return file.exists();
    }

    public CaltelixUser loadCaltelixUser() {
        CaltelixUser user = new CaltelixUser();
        String uid = getUid();
        // A missing or empty uid leaves the user with no account, so callers always get a non-null
        // user.
        if (!TextUtils.isEmpty(uid)) {
            // The auth key comes from ClientInfo, not from these preferences.
            CaltelixAccount account = new CaltelixAccount(uid, ClientInfo.getInstance().getAuthKey());
            user.addAccount(account);
        }
        return user;
    }

    /**
     * Save the user's uid.
     * 
     * @param uid
     */
    public void saveUid(String uid) {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("uid", uid);
        // commit writes synchronously, so the uid is on disk when this returns.
        editor.commit();
    }

    /**
     * Return the uid.
     */
    public String getUid() {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        // Null when no uid has been saved or after removeUid.
        return sp.getString("uid", null);
    }

    public void removeUid() {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove("uid");
        editor.commit();
    }

    /**
     * After check new release, this function can be called to save the new release's info into
     * phone.
     * But, the newer first.
     */
    public synchronized void saveNewRelease(CaltelixRelease release) {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        // A missing build id reads as 0, so the first release with a positive id is saved. For
        // example, stored 120 and incoming 121 saves, while incoming 120 is ignored.
        int buildid = sp.getInt("updater.rel.id", 0);
        if (buildid < release.getBuildId()) {
            Editor editor = sp.edit();
            editor.putString("updater.rel.version", release.getVersion());
            editor.putString("updater.rel.note", release.getReleaseNote());
            editor.putInt("updater.rel.id", release.getBuildId());
            editor.putString("updater.rel.urls", release.getUrl());
            editor.putInt("updater.rel.type", release.getType());
            editor.commit();
            // Caching the object lets getNewRelease return it directly without reading the
            // preferences back.
            mRelease = release;
            // A notice carrying the release note is added to the message list, but only when the
            // release was accepted as newer.
            CaltelixMsg.saveMsg(sContext, "com.caltelix.msg.item/update", 1, release.getReleaseNote());
        }
    }

    /**
     * After check new Language release, this function can be called to save the new Language
     * release's info into
     * phone.
     * But, the newer first.
     */

    public synchronized void saveLanguageNewRelease(LanguageRelease release) {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);

        // Language releases use their own key prefix, so the app and language build ids advance
        // independently.
        int buildid = sp.getInt("lang.updater.rel.id", 0);

        if (buildid < release.getBuildId()) {
            Editor editor = sp.edit();
            editor.putString("lang.updater.rel.version", release.getVersion());
            editor.putString("lang.updater.rel.note", release.getReleaseNote());
            editor.putInt("lang.updater.rel.id", release.getBuildId());
            editor.putString("lang.updater.rel.urls", release.getUrl());
            editor.putLong("lang.updater.rel.date", release.getReleaseDate());
            editor.putString("lang.updater.rel.name", release.getName());
            editor.commit();
            // Cached for getNewLangRelease, which then skips the preference read and so never
            // derives a package name for this object.
            mLangRelease = release;

            CaltelixMsg.saveMsg(sContext, "com.caltelix.msg.item/lang", 1, release
                    .getReleaseNote());
        }
    }

    /**
     * save user feedback msg
     * 
     * @param fb
     */
    public void saveUserFeedbackMsg(Feedback fb) {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        // New feedback is appended to what is already stored, so the content grows with each call
        // until removeUserFeedbackMsg clears it.
        String content = sp.getString("feedback.content", "");
        String email = sp.getString("feedback.email", "");

        // The size check runs before appending, in default-charset bytes. For example, 9990 stored
        // bytes plus a 500-byte entry are still saved, and the next call is then dropped and only
        // logged.
        if (content.getBytes().length > 10000
                || email.getBytes().length > 10000) {
            Log.e("LocalStorage", " saveUserFeedbackMsg content length = "
                    + content.getBytes().length + "  email length = "
                    + email.getBytes().length + " is over max len 10000");
            return;
        }

        // Entries are separated by two spaces, a newline and two spaces.
        content += "  \n  ";
        content += fb.getContent();

        email += "  \n  ";
        email += fb.getEmail();

        Editor editor = sp.edit();
        editor.putString("feedback.content", content);
        editor.putString("feedback.email", fb.getEmail());
        editor.commit();

    }

    /**
     * get user log msg
     */
    public ArrayList<CaltelixLog> getUserLog() {
        ArrayList<CaltelixLog> logs = new ArrayList<CaltelixLog>();
        
        Environment.getExternalStorageDirectory();
        // Each subdirectory of the log root is treated as one log type, and only its most recently
        // modified file is read.
        File filePs = new File(MessagingLog.CALTELIX_LOG_ROOT_DIR_ABSOLUTE_PATH);
        //read the log dir
        File[] files = filePs.listFiles();
        // Any failure, including a missing log root where listFiles returns null, turns the whole
        // result into null rather than a partial list.
        try {
            int typesNum = files.length;
            for (int i = 0; i < typesNum; i++) {
                CaltelixLog log = new CaltelixLog();
                File[] logFiles = files[i].listFiles();
                File logFile = getLastModifyFile(logFiles);
                FileInputStream inputStream = new FileInputStream(logFile);
                try {
                    InputStreamReader inReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inReader);
                    StringBuilder content = new StringBuilder();
                    String contentLine;
                    while ((contentLine = reader.readLine()) != null) {
                        // readLine strips line endings, so each line is terminated again with a
                        // newline.
                        content.append(contentLine).append("\n");
                    }
                    log.setContent(content.toString());
                    // the type is the file's name
                    log.setType(files[i].getName());
                    logs.add(log);
                } finally {
                    // Closing the underlying stream in finally releases the file even when reading
                    // fails partway.
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            logs = null;
        }
        return logs;
    }
    
    /**
     * Picks the newest file by lastModified, and because the comparison is >= the later file in
     * array order wins a tie. For example, times 5, 9, 9 return the third file.
     */
    private File getLastModifyFile(File[] logFiles){
        File logFile;
        try{
            long firstCom = logFiles[0].lastModified();
            logFile = null;
            for(File file : logFiles){
                if (file.lastModified() >= firstCom) {
                    logFile = file;
                    firstCom = file.lastModified();
                }
            }
        } catch (Exception e) {
            int totalNum = logFiles.length;
            logFile = logFiles[totalNum-1];
        }
        return logFile;
    }

    /**
     * get the newest feedback msg
     */
    public Feedback getUserFeedbackMsg() {
        Feedback fb = null;

        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        String content = sp.getString("feedback.content", "");
        // Without content nothing is returned, even if an email is stored.
        if (TextUtils.isEmpty(content)) {
            return fb;
        } else {
            String email = sp.getString("feedback.email", "");
            fb = new Feedback();
            fb.setContent(content);
            fb.setEmail(email);
        }
        return fb;
    }

    /**
     * Removes the stored feedback msg.
     */
    public void removeUserFeedbackMsg() {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);

        Editor editor = sp.edit();
        editor.remove("feedback.content");
        editor.remove("feedback.email");
        // Both keys are removed in one commit, so the content and email disappear together.
        editor.commit();
        Log.e("LocalStorage", " removeUserFeedbackMsg");
    }

    /**
     * Get all of newest release info from phone.
     */
    public synchronized CaltelixRelease getNewRelease() {
        CaltelixRelease release;

        // A cached release wins, so preference values written later by other code are not seen by
        // this method.
        if (mRelease != null) {
            release = mRelease;
        } else {
            SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
            String version = sp.getString("updater.rel.version", null);
            String note = sp.getString("updater.rel.note", "");
            // Missing values fall back to a null version and urls, an empty note, build id 0 and
            // the stable type, so a non-null release is always returned.
            int buildid = sp.getInt("updater.rel.id", 0);
            String urls = sp.getString("updater.rel.urls", null);
            int type = sp.getInt("updater.rel.type", XmppClient.RELEASE_TYPE_STABLE);

            release = new CaltelixRelease();
            release.setReleaseNote(note);
            release.setVersion(version);
            release.setBuildId(buildid);
            release.setUrl(urls);
            release.setType(type);
            // Even a release built purely from defaults is cached and returned on later calls.
            mRelease = release;
        }

        return release;
    }

    /**
     * Get all the newest Language release info from phone.
     */

    public synchronized LanguageRelease getNewLangRelease() {
        LanguageRelease release;

        if (mLangRelease != null) {
            release = mLangRelease;
        } else {
            SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);

            String version = sp.getString("lang.updater.rel.version", null);
            String note = sp.getString("lang.updater.rel.note", "");
            int buildid = sp.getInt("lang.updater.rel.id", 0);
            String urls = sp.getString("lang.updater.rel.urls", null);
            String name = sp.getString("lang.updater.rel.name", null);
            // A missing release date reads as 0.
            long reldate = sp.getLong("lang.updater.rel.date", 0);

            release = new LanguageRelease();
            release.setReleaseNote(note);
            release.setVersion(version);
            release.setBuildId(buildid);
            release.setUrl(urls);
            release.setReleaseDate(reldate);
            release.setName(name);
            // With no stored name this becomes "com.caltelix.msg.lang.null".
            release.setPackageName("com.caltelix.msg.lang." + name);
            mLangRelease = release;
        }

        return release;

    }

    public long getExpireTime() {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        // The value is 0 when it was never saved, which makes isExpired true on first use.
        long expired = sp.getLong("updater.expire", 0);

        return expired;
    }

    public void saveExpireTime() {
        SharedPreferences sp = sContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong("updater.expire", calcExpireTime());
        editor.commit();
    }

    private long calcExpireTime() {
        // Expiry is one minute after now; for example, a stamp saved at 1,000,000 ms expires after
        // 1,060,000 ms.
        return System.currentTimeMillis() + (60 * 1000);
    }

    public boolean isExpired() {
        long expired = getExpireTime();
        long now = System.currentTimeMillis();
        Log.e("LocalStorage", "now=" + now + " expired="
                + expired + " connect=" + (now > expired));
        // The comparison is strictly greater, so at exactly the stored time the stamp is not yet
        // expired.
        return now > expired;
    }

    /**
     * This function can be invoked to get the settings must to be backup which had been cached on
     * phone
     */
    public Settings getUserBackupSettings() {
        // Built from two helper-stored values, the backup settings name as id and its data.
        Settings settings = new Settings();
        settings.setId(PreferenceHelper.getBackupSettingsName(sContext));
        settings.setSettingsData(PreferenceHelper.getBackupSettingsData(sContext));
        return settings;
    }

    /**
     * Updates the last backup timestamp to the current time.
     */
    public void setLastAutoBackupSettingsTimestamp() {
        PreferenceHelper.setLastBackupSettingsTimestamp(sContext, System.currentTimeMillis());
    }

    /**
     * Clears the cached backup settings data.
     */
    public void removeAutoBackupUserSettings() {
        PreferenceHelper.removeBackupSettingsData(sContext);
    }

    public boolean isNeedAutoBackupUserSettings() {
        return CommonLib.isNeedAutoBackupUserSettings(sContext);
    }

    public void saveTheme(OnlineThemeMetaInfo theme) {
        SharedPreferences sp = sContext.getSharedPreferences("themes", Context.MODE_PRIVATE);
        Editor editor = sp.edit();

        // The package name is the theme's key: it is listed in ids and prefixes every detail key.
        String id = theme.getPackageName();

        // Add it into ids if do not exist
        String ids = sp.getString("ids", "");
        // Ids are kept colon-separated with a leading colon, as in ":a:b". Appending a colon and
        // searching for ":id:" matches whole ids only, so ":a:b:" contains ":a:" but no ":ab:".
        if (!(ids + ":").contains(":" + id + ":")) {
            editor.putString("ids", ids + ":" + id);
        }

        // save details
        editor.putInt(id + ".buildId", theme.getBuildId());
        editor.putString(id + ".download", theme.getDownloadUrl());
        editor.putString(id + ".shapshot", theme.getFirstSnapshotUrl());
        editor.putString(id + ".thubnail", theme.getFirstThubnailUrl());
        editor.putString(id + ".display", theme.getDisplayName());
        editor.putString(id + ".version.name", theme.getVersionName());
        // Details are rewritten on every save, so an existing id gets its latest metadata, and the
        // id list and details are committed together.
        editor.commit();
    }

    public OnlineThemeMetaInfo loadTheme(String id) {
        OnlineThemeMetaInfo theme = null;
        // An empty id returns null without reading preferences, and an id not in the list also
        // yields null.
        if (!TextUtils.isEmpty(id)) {
            SharedPreferences sp = sContext.getSharedPreferences("themes", Context.MODE_PRIVATE);

            // Check if exist
            String ids = sp.getString("ids", "");
            if ((ids + ":").contains(":" + id + ":")) {
                theme = new OnlineThemeMetaInfo();
                theme.setPackageName(id);
                theme.setBuildId(sp.getInt(id + ".buildId", 0));
                theme.setDownloadUrl(sp.getString(id + ".download", ""));
                // Only the first snapshot and thumbnail URL are stored, so a reloaded theme
                // carries at most one of each.
                theme.addSnapshotUrl(sp.getString(id + ".shapshot", ""));
                theme.addThubnailUrl(sp.getString(id + ".thubnail", ""));
                theme.setDisplayName(sp.getString(id + ".display", ""));
                theme.setVersionName(sp.getString(id + ".version.name", ""));
            }
        }
        return theme;
    }

    public void saveThemes(ArrayList<ThemeMetaInfo> themes) {
        if (themes != null) {
            for (ThemeMetaInfo x : themes) {
                // Entries that are not online themes are skipped entirely.
                if (x instanceof OnlineThemeMetaInfo) {
                    // save the Theme Meta Info
                    saveTheme((OnlineThemeMetaInfo) x);

                    // download the thumbnail
                    File saveTo = new File(Storage
                            .getStorageLocation(sContext, 0)
                            + x.getPackageName() + "Thumbnail");
                    // The download runs only when no file exists at that path. The first snapshot
                    // URL is what gets saved under the Thumbnail name.
                    if (!saveTo.exists()) {
                        Task downloadTask = new HttpGetTask(sContext,
                                ((OnlineThemeMetaInfo) x).getFirstSnapshotUrl(),
                                saveTo.getAbsolutePath());
                        // The task is tagged with the theme grid screen name before Core executes
                        // it.
                        downloadTask.addTo("ThemeGridScreen");
                        Core.getInstance().exec(downloadTask);
                    }
                }
            }
        }
    }

    public ArrayList<ThemeMetaInfo> getThemes() {
        SharedPreferences sp = sContext.getSharedPreferences("themes", Context.MODE_PRIVATE);
        String ids = sp.getString("ids", "");
        ArrayList<ThemeMetaInfo> themes = new ArrayList<ThemeMetaInfo>();
        if (!TextUtils.isEmpty(ids)) {
            // Splitting ":a:b" gives "", "a" and "b"; the empty piece loads as null and is
            // skipped.
            String[] xs = ids.split(":");
            if (xs != null) {
                for (String id : xs) {
                    ThemeMetaInfo x = loadTheme(id.trim());
                    // Themes that Cache reports as installed are left out, so only uninstalled
                    // stored themes are returned.
                    if (!Cache.getInstance().isInstalledTheme(id) && x != null) {
                        themes.add(x);
                    }
                }
            }
        }

        // An empty list, never null, is returned when nothing is stored.
        return themes;
    }

    public boolean getNotifySlideSwitchSms() {
        SharedPreferences sp = sContext.getSharedPreferences("themes", Context.MODE_PRIVATE);
        // Defaults to true when the flag was never set; it is kept in the themes preferences.
        return sp.getBoolean("note.viewsms.guesture", true);
    }

    public void setNotifySlideSwitchSms(boolean enableNotify) {
        SharedPreferences sp = sContext.getSharedPreferences("themes", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean("note.viewsms.guesture", enableNotify);
        editor.commit();
    }

    public void setCurrentRequestReleaseType(int releaseType) {
        SharedPreferences sp = sContext.getSharedPreferences("themes", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored in the themes preferences under release.type.
        editor.putInt("release.type", releaseType);
        editor.commit();
    }

    public void saveMrBeanMsg(String msg) {
        // Saved through the message provider with the chat item type.
        CaltelixMsg.saveMsg(sContext, "com.caltelix.msg.item/chat", 1, msg);
    }

    public ArrayList<MrBeanMsg> getMrBeanUnsendMsgs() {
        ArrayList<MrBeanMsg> msgs = new ArrayList<MrBeanMsg>();
        
        // A null cursor yields an empty list.
        Cursor cursor = CaltelixMsg.getUnsendMsgCursor(sContext);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    MrBeanMsg msg = new MrBeanMsg();

                    msg.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
                    msg.setBeanType(cursor.getInt(cursor.getColumnIndex("mime_type")));
                    msg.setMsgType(cursor.getInt(cursor.getColumnIndex("type")));
                    msg.setContent(cursor.getString(cursor.getColumnIndex("text_body")));
                    msg.setSendTime(cursor.getLong(cursor.getColumnIndex("date")));
                    msgs.add(msg);
                }
            } catch(Exception e) {
                return msgs;
            } finally {
                cursor.close();
            }
        }

        return msgs;
    }

    public boolean setMrBeanMsgSentStatus(long msgId, boolean sentFlag) {
        // Only a true flag reaches the provider; false writes nothing and reports true.
        if (sentFlag) {
            return CaltelixMsg.updateMsgSendStatus(sContext, msgId, sentFlag);
        }
        return true;
    }

    /**
     * get the default account name
     */
    public String getDefaultAccountName() {
        return CommonLib.getDefaultAccountName(sContext);
    }

    /**
     * save the download info into Sqlite
     */
    public void saveCaltelixDownloadMsg(CaltelixRelease release) {
        // before save to sqlite, should judge if is a valid download info
        // first: if this release is a old version, do not show it
        if (release.getBuildId() <= CommonLib.getTargetBuildId(sContext, release.getPackageName())) {
            Log.i("LocalStorage", "This package: " + release.getPackageName()
                    + "  is a old version, we will not show it");
            // An equal build id counts as old too, so installed 120 against a release with build
            // id 120 is skipped.
            return;
        }

        if (TextUtils.isEmpty(release.getUrl())) {
            // we do not give the download url, this release maybe a mr bean
            // msg, so
            // will show it in mrBean Msg, not download msgs
            LocalStorage.getInstance().saveMrBeanMsg(release.getReleaseNote());
        } else {
            // save it as a download msg
            CaltelixMsg.saveDownloadMsg(sContext, "com.caltelix.msg.item/download", 1,
                    release.getReleaseNote(), release.getPackageName() + ";"
                            + release.getUrl(), release.getDownloadTitle());
        }
    }
}
