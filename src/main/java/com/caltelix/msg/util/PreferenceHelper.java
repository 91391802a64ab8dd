/*
 * Wraps two SharedPreferences stores: a private temp store for short-lived state such as the
 * compose thread id and the last SMS date, and the default preference store for user settings.
 * When a non-empty address is given, most lookups read a per-contact value through
 * CustomNotifyUtils instead of the global one. Both stores are cached in static fields on first
 * use, and every helper reaches them through getTempPref or getDefPref. Values written through
 * putDefPrefSetting or putGatherSyncInfo are also copied into one JSON object kept under
 * KEY_BACKUP_SETTINGS. The static key sets decide which keys are copied, which are Base64-encoded
 * and which booleans become 1 or 0. Readers fall back to fixed defaults when a stored value is
 * missing or cannot be parsed.
 */
package com.caltelix.msg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.plugin.Plugin;
import com.caltelix.msg.plugin.custom_notify.CustomNotifyUtils;
import com.caltelix.msg.ui.MessageUtils;

import java.util.Calendar;
import java.util.HashSet;

import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
	private static final String TAG = "PreferenceHelper";
	// preference
	private static SharedPreferences mTempPref = null;
	/**
	 * Cached default preference store; like mTempPref it is set by the first getter call and then
	 * reused for as long as the class stays loaded.
	 */
	private static SharedPreferences mDefPref = null;
	// temp pref file
	private static final String KEY_COMPOSE_THREAD_ID = "com.caltelix.msg.COMPOSE_THREAD_ID"; //
	private static final String KEY_NEW_INDICATOR_IS_SHOW = "com.caltelix.msg.NEW_INDICATOR_SHOW"; //
	private static final String KEY_LAST_NEW_SMS_DATE = "com.caltelix.msg.LAST_NEW_SMS_DATE"; //
	private static final String KEY_RECOMMEND_CHECK_DATE = "pref_key_recommend_checkdate";//评价 日期

	private static final String KEY_HAS_RATED = "com.caltelix.msg.HAS_RATED";
	private static final String KEY_RINGTONE = "pref_key_ringtone";
	private static final String KEY_POPUP_ACTIVITY = "pref_key_popup_activity";
	private static final String KEY_PRIVACY_POPUP = "pref_key_privacy_popup";
	private static final String KEY_RESTRICT_POPUP = "pref_key_restrict_popup";
	private static final String KEY_MAKE_READ_POPUP = "pref_key_make_read_popup";
	private static final String KEY_TRANS_EFFECT_SETTING = "pref_key_trans_effect_setting";
	private static final String KEY_MSG_VIEW_STYLE = "pref_key_msg_view";
	private static final String KEY_BUBBLE_VIEW = "pref_key_bubble_view";
	private static final String KEY_DATE_FORMAT = "pref_key_date_format";
	private static final String KEY_FILTER_DISABLED = "pref_key_disable_other_notifications";
	private static final String KEY_PRIVACY_PROTECTION = "pref_key_privacy_notifications";
	private static final String KEY_VIBRATE_WHEN_PHONE = "pref_key_notification_vibrate_when_phone";
	private static final String KEY_DELAY_NOTIFY = "pref_key_delay_notify";
	private static final String KEY_BUILD_ID = "pref_key_caltelix_build_id";
	private static final String KEY_RINGTONE_WHEN_PHONE = "pref_key_notification_ringtone_when_phone";
	private static final String KEY_CALTELIX_MSG_INITED = "pref_key_is_caltelix_msg_inited";
	private static final String KEY_IS_ENABLED_FOR_MSG_NOTIFICATION = "pref_key_enable_notifications";
	private static final String KEY_RINGTONE_FAILED = "pref_key_failed_ringtone";
	private static final String KEY_VIBRATE_WHEN = "pref_key_vibrateWhen";
	private static final String KEY_VIBRATE_FREQ = "pref_key_vibrate_freq";
	private static final String KEY_VIBRATE_FAILED_FREQ = "pref_key_vibrate_failed_freq";
	private static final String KEY_VIBRATE_FAILED_WHEN = "pref_key_vibrate_failed_when";
	
	//新增自定义
	private static final String KEY_ENABLE_SUCCED_VIBRATE = "pref_key_enable_successed_vibrate";
	private static final String KEY_VIBRATE_SUCCED_FREQ = "pref_key_vibrate_successed_freq";
	private static final String KEY_VIBRATE_SUCCED_WHEN = "pref_key_vibrate_successed_when";

	private static final String KEY_CUSTOM_VIBRATE_FREQ = "pref_key_custom_vibrate_freq";
	private static final String KEY_NOTIFICATION_ICON = "pref_key_notification_icon";
	private static final String KEY_ENABLE_NICKNAME = "pref_key_enable_nickname";
	private static final String KEY_NICKNAME = "pref_key_nickname_caltelix";

	private static final String KEY_ENABLE_SIGNATURE = "pref_key_enable_signature";
	private static final String KEY_SIGNATURE = "pref_key_signature";

	private static final String KEY_ENABLE_BACKUP = "pref_key_enable_auto_backup";
	private static final String KEY_BACKUP_SETTINGS = "pref_key_backup_settings";
	private static final String KEY_BACKUP_SETTINGS_NAME = "pref_key_backup_settings_name";
	private static final String KEY_BACKUP_SETTINGS_DATE = "pref_key_backup_settings_date";

	private static final String KEY_LANG_SUPPORT_ENABLED = "pref_key_enable_lang_support";
	private static final String KEY_LANG_SUPPORT_LIST = "pref_key_list_lang_support";
	private static final String KEY_LANG_SELECTED = "pref_key_language";

	private static final String KEY_BACKUP_TIMING = "pref_key_auto_backup_cycle";

	private static final String KEY_GUIDE_FINISHED = "pref_key_guide_finished";

	private static final String KEY_OPEN_LED = "pref_key_open_led";
	private static final String KEY_LED_FLASH_COUNT = "pref_key_led_flash_count";
	private static final String KEY_LED_COLOR = "pref_key_led_color";
	private static final String KEY_LED_OFF_TIME = "pref_key_led_off_time";
	private static final String KEY_LED_ON_TIME = "pref_key_led_on_time";

	private static final String KEY_AUTO_LIGHT_SCREEN = "pref_key_auto_light_screen";
	private static final String KEY_AUTO_UNLOCK_LIGHT = "pref_key_auto_unlock_light";
	private static final String KEY_SCREEN_LIGHT_TIME = "pref_key_screen_light_time";

	private static final String KEY_AUTO_UNLOCK_SCREEN = "pref_key_auto_unlock_screen";
	private static final String KEY_DELAY_INTERVAL = "pref_key_delay_interval";

	private static final String KEY_CUSTOM_EMOJI = "pref_key_custom_emoji";

	// for gather sync msg
	private static final String KEY_SYNC_MSGS_NUMBERS = "gather_sync_msgs_numbers";
	private static final String KEY_SYNC_MSGS_TIME = "gather_sync_msgs_time";
	private static final String KEY_ONLY_SHOW_MOBILE_NUMBER = "pref_key_only_show_mobile_number";
	
	private static final String KEY_MMS_SIZE_SUCCESED_SETTING = "pref_key_mms_size";
	
	private static final String KEY_SHOW_RECENT_CONTACT = "pref_key_show_recent_contact";

	private static final String KEY_SHOW_FAILURE_ICON = "pref_key_show_failure_icon"; //显示发送失败图标
    private static final String KEY_SHOW_MMS_ICON = "pref_key_show_mms_icon"; //显示彩信图标
    private static final String KEY_CURSOR_POSITION = "pref_key_cursor_position"; //鼠标位置
    private static final String KEY_NOTIFICATION_MODE = "pref_key_notification_mode"; //精简通知模式
    private static final String KEY_SEND_SMS_BY_ENTERKEY = "pref_key_send_sms_by_enterkey"; //Enter发送短信
    private static final String KEY_SMS_DELIVERY_REPORT = "pref_key_sms_delivery_reports"; //短信发送回执
    private static final String KEY_RECENT_CONTACT_INIT = "com.caltelix.msg.is_first_init_recent_contact";

	private static final String START_TIME = "com.caltelix.msg.START_TIME";

	private static final String KEY_SHOW_MESSAGE_COUNTER = "pref_key_show_message_counter";//显示短信数字
	private static final String KEY_TIMESTAMP_FIX = "pref_key_timestamp_fix";
	
	/**
	 * Keys for host:port text read by the debug getters below; neither key is in the sync set.
	 */
	private static final String DEBUG_SERVER = "config_server";
	private static final String DEBUG_ADS = "config_ads";
	
	private static String KEY_FILL_MSGSUMMARY_NAME = "com.caltelix.msg.FILL_MSGSUMMARY_NAME";
	
	private static final String KEY_IS_FIRST_GET_INTO_BACKUP_ACTIVITY = "com.caltelix.msg.KEY_IS_FIRST_GET_INTO_BACKUP_ACTIVITY";

	private static final String KEY_NEXT_INCREASE_BACKUP_DATE = "com.caltelix.msg.KEY_NEXT_INCREASE_BACKUP_DATE";
	private static final String KEY_LONG_MESSAGE_TRUNCATION = "pref_key_long_message_truncation";
	
	private static final String KEY_SUCCESSFUL_RINGTONE = "pref_key_successed_ringtone";

    private static final String KEY_DATE_ADJUSTMENT = "pref_key_date_adjustment";
	
	/**
	 * Keys whose values setSyncSettingsData copies into the backup JSON; any other key is ignored
	 * there and only stored normally.
	 */
	private static final HashSet<String> mSyncKeySet = new HashSet<String>();
	/**
	 * Keys whose String values are Base64-encoded before they go into the JSON; a value written
	 * for one of these keys must be a String.
	 */
	private static final HashSet<String> mBase64SyncKeySet = new HashSet<String>();
	/**
	 * Keys read with getBoolean and stored as 1 or 0 when setSyncSettingsData re-reads a value by
	 * key alone.
	 */
	private static final HashSet<String> mBooleanSyncKeySet = new HashSet<String>();
	/**
	 * Keys read with getInt when a value is re-read by key; a key in none of the type sets is read
	 * as a String.
	 */
	private static final HashSet<String> mIntSyncKeySet = new HashSet<String>();
	
	static {
		// Keys absent here, such as KEY_BACKUP_SETTINGS itself, are never copied; this also stops
		// setBackupSettingsData from feeding its own JSON back into itself.
		mSyncKeySet.add(KEY_POPUP_ACTIVITY);
		mSyncKeySet.add(KEY_RINGTONE);
		mSyncKeySet.add(KEY_MSG_VIEW_STYLE);
		mSyncKeySet.add(KEY_SCREEN_LIGHT_TIME);
		mSyncKeySet.add(KEY_VIBRATE_WHEN_PHONE);
		mSyncKeySet.add(KEY_VIBRATE_FAILED_FREQ);
		mSyncKeySet.add(KEY_DATE_ADJUSTMENT);
		mSyncKeySet.add(KEY_GUIDE_FINISHED);
		mSyncKeySet.add(KEY_SIGNATURE);
		mSyncKeySet.add(KEY_RINGTONE_WHEN_PHONE);
		mSyncKeySet.add(KEY_PRIVACY_POPUP);
		mSyncKeySet.add(KEY_VIBRATE_FAILED_WHEN);
		mSyncKeySet.add(KEY_OPEN_LED);
		mSyncKeySet.add(KEY_NICKNAME);
		mSyncKeySet.add(KEY_VIBRATE_FREQ);
		mSyncKeySet.add(KEY_MAKE_READ_POPUP);
		mSyncKeySet.add(KEY_RESTRICT_POPUP);
		mSyncKeySet.add(KEY_DELAY_NOTIFY);
		mSyncKeySet.add(KEY_AUTO_LIGHT_SCREEN);
		mSyncKeySet.add(KEY_SHOW_MESSAGE_COUNTER);
		mSyncKeySet.add(KEY_IS_ENABLED_FOR_MSG_NOTIFICATION);
		mSyncKeySet.add(KEY_SHOW_FAILURE_ICON);
		mSyncKeySet.add(KEY_NOTIFICATION_ICON);
		mSyncKeySet.add(KEY_LANG_SELECTED);
		mSyncKeySet.add(KEY_SMS_DELIVERY_REPORT);
		mSyncKeySet.add(KEY_DATE_FORMAT);
		mSyncKeySet.add(KEY_RINGTONE_FAILED);
		mSyncKeySet.add(KEY_VIBRATE_WHEN);
		mSyncKeySet.add(KEY_LED_COLOR);
		mSyncKeySet.add(KEY_DELAY_INTERVAL);
		mSyncKeySet.add(KEY_SHOW_MMS_ICON);
		mSyncKeySet.add(KEY_TRANS_EFFECT_SETTING);
		mSyncKeySet.add(KEY_LED_FLASH_COUNT);
		mSyncKeySet.add(KEY_BUBBLE_VIEW);
		mSyncKeySet.add(KEY_ENABLE_NICKNAME);
		mSyncKeySet.add(KEY_FILTER_DISABLED);
		mSyncKeySet.add(KEY_PRIVACY_PROTECTION);
		mSyncKeySet.add(KEY_LONG_MESSAGE_TRUNCATION);
		mSyncKeySet.add(KEY_ENABLE_SIGNATURE);
		mSyncKeySet.add(KEY_SHOW_RECENT_CONTACT);
		mSyncKeySet.add(KEY_ENABLE_BACKUP);
		mSyncKeySet.add(KEY_BACKUP_TIMING);
		mSyncKeySet.add(KEY_HAS_RATED);
		mSyncKeySet.add(KEY_CUSTOM_EMOJI);
		mSyncKeySet.add(KEY_LANG_SUPPORT_ENABLED);
		mSyncKeySet.add(KEY_ENABLE_SUCCED_VIBRATE);
		mSyncKeySet.add(KEY_VIBRATE_SUCCED_FREQ);
		mSyncKeySet.add(KEY_VIBRATE_SUCCED_WHEN);
		mSyncKeySet.add(KEY_SUCCESSFUL_RINGTONE);
		mSyncKeySet.add(KEY_NOTIFICATION_MODE);
		mSyncKeySet.add(KEY_MMS_SIZE_SUCCESED_SETTING);
		mSyncKeySet.add(KEY_SEND_SMS_BY_ENTERKEY);
		mSyncKeySet.add(KEY_ONLY_SHOW_MOBILE_NUMBER);
		mSyncKeySet.add(KEY_TIMESTAMP_FIX);
		mSyncKeySet.add(KEY_LANG_SUPPORT_LIST);
		
		mSyncKeySet.add(KEY_SYNC_MSGS_NUMBERS);
		mSyncKeySet.add(KEY_SYNC_MSGS_TIME);
		
		// Encoding happens only after the sync check passes, so a key has effect here only if it
		// is also in mSyncKeySet.
		mBase64SyncKeySet.add(KEY_SIGNATURE);
		mBase64SyncKeySet.add(KEY_NICKNAME);
		mBase64SyncKeySet.add(KEY_BACKUP_TIMING);
		mBase64SyncKeySet.add(KEY_CUSTOM_EMOJI);
		mBase64SyncKeySet.add(KEY_VIBRATE_SUCCED_FREQ);
		mBase64SyncKeySet.add(KEY_VIBRATE_SUCCED_WHEN);
		mBase64SyncKeySet.add(KEY_SUCCESSFUL_RINGTONE);
		mBase64SyncKeySet.add(KEY_MMS_SIZE_SUCCESED_SETTING);
		mBase64SyncKeySet.add(KEY_LANG_SUPPORT_LIST);
		
		// A key listed here must really be stored as a boolean, because
		// SharedPreferences.getBoolean throws ClassCastException when the stored value has another
		// type.
		mBooleanSyncKeySet.add(KEY_POPUP_ACTIVITY);
		mBooleanSyncKeySet.add(KEY_VIBRATE_WHEN_PHONE);
		mBooleanSyncKeySet.add(KEY_GUIDE_FINISHED);
		mBooleanSyncKeySet.add(KEY_RINGTONE_WHEN_PHONE);
		mBooleanSyncKeySet.add(KEY_PRIVACY_POPUP);
		mBooleanSyncKeySet.add(KEY_OPEN_LED);
		mBooleanSyncKeySet.add(KEY_MAKE_READ_POPUP);
		mBooleanSyncKeySet.add(KEY_RESTRICT_POPUP);
		mBooleanSyncKeySet.add(KEY_DELAY_NOTIFY);
		mBooleanSyncKeySet.add(KEY_AUTO_LIGHT_SCREEN);
		mBooleanSyncKeySet.add(KEY_SHOW_MESSAGE_COUNTER);
		mBooleanSyncKeySet.add(KEY_ENABLE_SIGNATURE);
		mBooleanSyncKeySet.add(KEY_LONG_MESSAGE_TRUNCATION);
		mBooleanSyncKeySet.add(KEY_PRIVACY_PROTECTION);
		mBooleanSyncKeySet.add(KEY_FILTER_DISABLED);
		mBooleanSyncKeySet.add(KEY_ENABLE_NICKNAME);
		mBooleanSyncKeySet.add(KEY_BUBBLE_VIEW);
		mBooleanSyncKeySet.add(KEY_SHOW_MMS_ICON);
		mBooleanSyncKeySet.add(KEY_SMS_DELIVERY_REPORT);
		mBooleanSyncKeySet.add(KEY_SHOW_FAILURE_ICON);
		mBooleanSyncKeySet.add(KEY_IS_ENABLED_FOR_MSG_NOTIFICATION);
		mBooleanSyncKeySet.add(KEY_SHOW_RECENT_CONTACT);
		mBooleanSyncKeySet.add(KEY_HAS_RATED);
		mBooleanSyncKeySet.add(KEY_ENABLE_BACKUP);
		mBooleanSyncKeySet.add(KEY_LANG_SUPPORT_ENABLED);
		mBooleanSyncKeySet.add(KEY_ENABLE_SUCCED_VIBRATE);
		mBooleanSyncKeySet.add(KEY_NOTIFICATION_MODE);
		mBooleanSyncKeySet.add(KEY_SEND_SMS_BY_ENTERKEY);
		mBooleanSyncKeySet.add(KEY_ONLY_SHOW_MOBILE_NUMBER);
		mBooleanSyncKeySet.add(KEY_TIMESTAMP_FIX);
		
	}

	/**
	 * Opens the private temp store lazily; only the context from the first call is used to create
	 * it.
	 */
	public static SharedPreferences getTempPref(Context context) {
		if (null == mTempPref) {
			mTempPref = context.getSharedPreferences("com.caltelix.msg.TEMP",
					Context.MODE_PRIVATE);
		}
		return mTempPref;
	}

	/**
	 * Same lazy caching for the default preference store; later context arguments do not change
	 * which store is returned.
	 */
	public static SharedPreferences getDefPref(Context context) {
		if (null == mDefPref) {
			mDefPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mDefPref;
	}
	/**
	 * Commits the string, then copies it into the sync JSON; KEY_SYNC_MSGS_NUMBERS and
	 * KEY_SYNC_MSGS_TIME are in mSyncKeySet and get copied, while any other key is only stored.
	 */
	public static void putGatherSyncInfo(Context context,String key,String value){
		getDefPref(context).edit().putString(key, value).commit();
		setSyncSettingsData(context,key,value);
	}
        
        /**
         * Returns the part before the first colon, e.g. "h:5222" gives "h"; with no colon, or an
         * empty part before it, the built-in default host is returned instead.
         */
        public static String getDebugServerHost(Context context) {
           String serveraddr = getDefPref(context).getString(DEBUG_SERVER, "192.168.48.81:5222");
	   int indexOfIP = serveraddr.indexOf(":");
           if(indexOfIP == -1) {
              serveraddr = "192.168.48.81";
           } else {
              serveraddr = serveraddr.substring(0, indexOfIP);
           }
           if (TextUtils.isEmpty(serveraddr)) {
              serveraddr = "192.168.48.81";
	   }
	   return serveraddr;
        }
        
        /**
         * Returns the part after the first colon as an int, e.g. "h:5222" gives 5222; with no
         * colon or nothing after it, 5222 is used. A non-numeric port part makes Integer.parseInt
         * throw NumberFormatException.
         */
        public static int getDebugServerPort(Context context) {
           String serveraddr = getDefPref(context).getString(DEBUG_SERVER, "192.168.48.81:5222");
	   int indexOfIP = serveraddr.indexOf(":");
           if(indexOfIP == -1) {
              serveraddr = "5222";
           } else {
              serveraddr = serveraddr.substring(indexOfIP+1);
           }
           if (TextUtils.isEmpty(serveraddr)) {
              serveraddr = "5222";
	   }
	   return Integer.parseInt(serveraddr);
        }
	
        /**
         * Returns the stored host:port text as it is, without splitting it.
         */
        public static String getDebugAdsIp(Context context) {
           return getDefPref(context).getString(DEBUG_ADS, "192.168.48.81:5222");
        }      
        
        /**
         * Saves the id from CommonLib.getBuildId without syncing; getBuildIdFromPref returns 0
         * until this has run.
         */
        public static void putBuildId(Context context) {
		int buildId = CommonLib.getBuildId(context);
		Log.d(TAG, "getBuildId: " + buildId);
		getDefPref(context).edit().putInt(KEY_BUILD_ID, buildId).commit();
	}
	public static int getBuildIdFromPref(Context context) {
		return getDefPref(context).getInt(KEY_BUILD_ID, 0);
	}
	/**
	 * Plain flag with default false, written without syncing.
	 */
	public static void putMsgThreadNameInit(Context context ,boolean init) {
		getDefPref(context).edit().putBoolean(KEY_FILL_MSGSUMMARY_NAME, init).commit();
	}
	public static boolean isInitedMsgThreadName(Context context) {
		return getDefPref(context).getBoolean(KEY_FILL_MSGSUMMARY_NAME, false);
	}
	
	/**
	 * Writes under the caller's key with no syncing; isRecentContactInit sees the value only when
	 * key equals KEY_RECENT_CONTACT_INIT.
	 */
	public static void putRecentContactInit(Context context, String key, boolean value) {
		getDefPref(context).edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Writes under any key with no syncing, unlike putDefPrefSetting; isHasRated reads only
	 * KEY_HAS_RATED.
	 */
	public static void putHasRated(Context context, String key, boolean value) {
		getDefPref(context).edit().putBoolean(key, value).commit();
	}
	
	/**
	 * String类型存入Preferences
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putDefPrefSetting(Context context, String key, String value) {
		// Commit runs before the sync step, so the JSON copies a value that is already saved; for
		// keys in mBase64SyncKeySet the copy is Base64 text, not the raw string.
		getDefPref(context).edit().putString(key, value).commit();
		setSyncSettingsData(context,key,value);
	}
	/**
	 * Boolean类型存入Preferences
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putDefPrefSetting(Context context, String key, boolean value) {
		// The store keeps the real boolean, while the JSON gets Integer 1 or 0, e.g. true becomes
		// 1.
		getDefPref(context).edit().putBoolean(key, value).commit();
		setSyncSettingsData(context,key,convertBooleanToInteger(value));
	}
	
	
	/**
	 * Copies a key again from its stored value, picking the getter by type set: boolean keys
	 * become 1 or 0, integer-set keys use getInt with default 0, and the rest use getString with
	 * an empty-string default.
	 */
	public static void setSyncSettingsData(Context context,String key) {
		Log.d(TAG, "setSyncData(): begin " + " key = " + key + ";");
		if(!isNeedSyncKey(key)) {
			Log.d(TAG, "setSyncData(): "  + " isNeedSyncKey() = false");
			return;
		}
		Object value; 
		if (isBooleanValue(key)) {
			Log.d(TAG, "setSyncData(): is a boolean value");
			value = convertBooleanToInteger(getDefPref(context).getBoolean(key, false));
		} else if(isIntegerValue(key)) {
			Log.d(TAG, "setSyncData(): is a integer value");
			value = getDefPref(context).getInt(key, 0);
		} else {
			value = getDefPref(context).getString(key, "");
		}
		setSyncSettingsData(context,key,value);
	}
	/**
	 * Read-modify-write of the whole JSON: the stored text is parsed, or a new object is started,
	 * the key is set and the result is saved through setBackupSettingsData. The value must be
	 * non-null, since it is logged with toString() first.
	 */
	public static void setSyncSettingsData(Context context,String key,Object value) {
		Log.d(TAG, "setSyncData(): begin " + " key = " + key + "; value = " + value.toString() + ";");
		if(!isNeedSyncKey(key)) {
			Log.d(TAG, "setSyncData(): "  + " isNeedSyncKey() = false");
			return;
		}
		// Encodes the String's bytes in the platform default charset; a value of any other type
		// for such a key causes ClassCastException at the cast.
		if(isValueNeedBase64(key)) {
			Log.d(TAG, "setSyncData(): "  + " isValueNeedBase64() = true");
			String stringValue = (String) value;
			value = Base64.encodeBytes(stringValue.getBytes());
		}
		String jsonDataStr = getBackupSettingsData(context);
		Log.d(TAG, "setSyncData(): "  + " orig sync data = " + jsonDataStr);
		try {
			JSONObject jsonData;
			// Empty stored text starts a new object, because the JSONObject constructor rejects an
			// empty string.
			if (TextUtils.isEmpty(jsonDataStr)) {
				jsonData = new JSONObject();
			} else {
				jsonData = new JSONObject(jsonDataStr);
			}
			// put replaces any earlier value for the key, so repeated saves keep one entry per
			// key.
			jsonData.put(key, value);
			jsonDataStr = jsonData.toString();
			Log.d(TAG, "setSyncData(): "  + " current sync data = " + jsonDataStr);
			setBackupSettingsData(context,jsonDataStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "setSyncData(): end;");
	}
	
	
	
	/**
	 * Long timestamp, 0 when never set; not part of the sync set.
	 */
	public static long getLastBackupSettingsTimestamp(Context context) {
		return getDefPref(context).getLong(KEY_BACKUP_SETTINGS_DATE, 0L);
	}
	
	public static void setLastBackupSettingsTimestamp(Context context,long timestamp) {
		getDefPref(context).edit().putLong(KEY_BACKUP_SETTINGS_DATE, timestamp).commit();
	}
	
	/**
	 * Returns the whole sync JSON text, or an empty string before anything has been copied.
	 */
	public static String getBackupSettingsData(Context context) {
		return getDefPref(context).getString(KEY_BACKUP_SETTINGS,"");
	}
	
	/**
	 * Saves through putDefPrefSetting, whose sync step returns early because KEY_BACKUP_SETTINGS
	 * is not in mSyncKeySet, so the call does not recurse.
	 */
	public static void setBackupSettingsData(Context context,String data) {
		putDefPrefSetting(context,KEY_BACKUP_SETTINGS,data);
	}
	
	/**
	 * After removal, the next setSyncSettingsData call starts a new object that holds only its own
	 * key.
	 */
	public static void removeBackupSettingsData(Context context) {
		getDefPref(context).edit().remove(KEY_BACKUP_SETTINGS).commit();
	}
	
	public static String getBackupSettingsName(Context context) {
		return getDefPref(context).getString(KEY_BACKUP_SETTINGS_NAME,"");
	}

	/**
	 * Maps true to 1 and false to 0, boxed so it can be passed as an Object and put into a
	 * JSONObject.
	 */
	private static Integer convertBooleanToInteger(boolean bvalue) {
		return (bvalue ? 1 : 0);
	}
	
	/**
	 * TextUtils.isEmpty rejects both null and empty keys before the set lookup.
	 */
	public static boolean isNeedSyncKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		return mSyncKeySet.contains(key); 
	}
	/**
	 * Same empty-key guard as isNeedSyncKey; the three classifiers below only refine keys that
	 * have already passed the sync check.
	 */
	private static boolean isValueNeedBase64(String key) {
		if(TextUtils.isEmpty(key)){
			return false;
		}
		return mBase64SyncKeySet.contains(key);
	}
	private static boolean isBooleanValue(String key) {
		if(TextUtils.isEmpty(key)){
			return false;
		}
		return mBooleanSyncKeySet.contains(key);
	}
	
	private static boolean isIntegerValue(String key) {
		if(TextUtils.isEmpty(key)){
			return false;
		}
		return mIntSyncKeySet.contains(key);
	}

	// compose thread id
	public static long getComposeThreadId(Context context) {
		// 0 when no thread id has been stored.
		long result = 0;
		result = getTempPref(context).getLong(KEY_COMPOSE_THREAD_ID, result);
		return result;
	}

	public static boolean setComposeThreadId(Context context, long value) {
		// Negative ids are stored as 0, e.g. -5 becomes 0, so getComposeThreadId never returns a
		// negative value.
		value = (value < 0) ? 0 : value;
		return getTempPref(context).edit()
				.putLong(KEY_COMPOSE_THREAD_ID, value).commit();
	}

	/**
	 * Returns commit's result; afterwards getComposeThreadId returns 0 again.
	 */
	public static boolean removeComposeThreadId(Context context) {
		return getTempPref(context).edit().remove(KEY_COMPOSE_THREAD_ID)
				.commit();
	}

	// new indicator is show
	public static boolean newIndicatorIsShow(Context context) {
		// false until setNewIndicatorShow stores a value.
		boolean result = false;
		result = getTempPref(context).getBoolean(KEY_NEW_INDICATOR_IS_SHOW,
				result);
		return result;
	}

	public static boolean setNewIndicatorShow(Context context, boolean value) {
		Log.v(TAG, "setNewIndicatorShow(" + value + ")");
		boolean result = getTempPref(context).edit()
				.putBoolean(KEY_NEW_INDICATOR_IS_SHOW, value).commit();
		return result;
	}

	// last new sms date
	public static boolean setLastNewSmsDate(Context context, long value) {
		// Saves the date that isNewSmsDate later compares against.
		boolean result = getTempPref(context).edit()
				.putLong(KEY_LAST_NEW_SMS_DATE, value).commit();
		return result;
	}

	// 设置是否第一次进入备份 选择
	public static void setIsFirstIntoBackup(Context context, boolean value) {
		// Kept in the default store, unlike the one-off state kept in the temp store.
		getDefPref(context).edit()
				.putBoolean(KEY_IS_FIRST_GET_INTO_BACKUP_ACTIVITY, value)
				.commit();
	}

	// 获得 是否第一次进入备份
	public static boolean getIsFirstIntoBackup(Context context) {
		// Defaults to true, so the first visit is assumed until false is written.
		boolean result = getDefPref(context).getBoolean(
				KEY_IS_FIRST_GET_INTO_BACKUP_ACTIVITY, true);
		return result;
	}

	/**
	 * Not synced; getNextIncreaseBackupDate returns this long, or 0 when none has been set.
	 */
	public static boolean setNextIncreaseBackupDate(Context context, long value) {
		boolean result = getDefPref(context).edit()
				.putLong(KEY_NEXT_INCREASE_BACKUP_DATE, value).commit();
		return result;
	}

	public static long getNextIncreaseBackupDate(Context context) {
		long result = getDefPref(context).getLong(
				KEY_NEXT_INCREASE_BACKUP_DATE, 0l);
		return result;
	}

	public static boolean isNewSmsDate(Context context, long value) {
		// A missing value reads as -1, so any date other than -1 counts as new until
		// setLastNewSmsDate runs; the test is equality only, so an older but different date also
		// counts as new.
		boolean result = false;
		long lastNewSmsDate = getTempPref(context).getLong(
				KEY_LAST_NEW_SMS_DATE, -1);
		Log.d(TAG, "date:" + value + "  lastNewSmsDate:" + lastNewSmsDate);
		if (value != lastNewSmsDate) {
			result = true;
		}
		return result;
	}

	public static boolean isEnabledOfNotification(Context context) {
		// Defaults to true, so message notifications are on until turned off.
		boolean result = getDefPref(context).getBoolean(
				KEY_IS_ENABLED_FOR_MSG_NOTIFICATION, true);
		return result;
	}

	// notification vibrating
	public static boolean needVibrating(Context context, String address) {
		// Uses the contact's value when address is non-empty, otherwise the global one with the
		// resource default. "always" vibrates in every ringer mode; "silent" vibrates only in
		// RINGER_MODE_VIBRATE, not in RINGER_MODE_SILENT; any other text gives false.
		boolean needVib = false;
		String vibrateWhen;
		if (!TextUtils.isEmpty(address)) 
		{
			// custom vibrate
			vibrateWhen = CustomNotifyUtils.getCustomValue(KEY_VIBRATE_WHEN,
					address, context);
		} else {
			vibrateWhen = getDefPref(context).getString(KEY_VIBRATE_WHEN,
					context.getResources().getString(R.string.prefDefault_vibrateWhen));
		}
		boolean vibrateAlways = vibrateWhen.equals("always");
		boolean vibrateSilent = vibrateWhen.equals("silent");
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean nowSilent = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		if (vibrateAlways || (vibrateSilent && nowSilent)) {
			needVib = true;
		}
		return needVib;
	}
	
	/**
	 * Same rule as needVibrating, but always read from the global KEY_VIBRATE_FAILED_WHEN setting
	 * with no per-contact override.
	 */
	public static boolean needFailedVibrating(Context context) {
		boolean needVib = false;
		String vibrateWhen = getDefPref(context).getString(
				KEY_VIBRATE_FAILED_WHEN, context.getResources().getString(R.string.prefDefault_vibrateWhen));
		boolean vibrateAlways = vibrateWhen.equals("always");
		boolean vibrateSilent = vibrateWhen.equals("silent");
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean nowSilent = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		if (vibrateAlways || (vibrateSilent && nowSilent)) {
			needVib = true;
		}
		return needVib;
	}

	/**
	 * Same rule for successful sends, reading KEY_VIBRATE_SUCCED_WHEN;
	 * isEnableForSuccessNotification is a separate flag for the same path.
	 */
	public static boolean needSuccessedVibrating(Context context) {
		boolean needVib = false;
		String vibrateWhen = getDefPref(context).getString(
				KEY_VIBRATE_SUCCED_WHEN, context.getResources().getString(R.string.prefDefault_vibrateWhen));
		boolean vibrateAlways = vibrateWhen.equals("always");
		boolean vibrateSilent = vibrateWhen.equals("silent");
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean nowSilent = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		if (vibrateAlways || (vibrateSilent && nowSilent)) {
			needVib = true;
		}
		return needVib;
	}

	// vibrate frequency
	public static boolean setCustomVibrateFreq(Context context, String value) {
		// Only values containing a comma are saved, e.g. "100,200" is stored but "500" is rejected
		// with false; the digits are not checked here.
		boolean result = false;
		if (!TextUtils.isEmpty(value) && value.indexOf(",") != -1) {
			result = getDefPref(context).edit()
					.putString(KEY_CUSTOM_VIBRATE_FREQ, value).commit();
		}
		return result;
	}

	/**
	 * Empty string when no custom pattern has been saved.
	 */
	public static String getCustomVibrateFreq(Context context) {
		return getDefPref(context).getString(KEY_CUSTOM_VIBRATE_FREQ, "");
	}

	// ringtone
	public static Uri getRingtoneUri(Context context, String key, String address) 
	{
		// An empty key falls back to KEY_RINGTONE, and a non-empty address reads the contact's own
		// value; an empty result gives a null Uri.
		Uri ret = null;
		String str;
		
		if(TextUtils.isEmpty(key))
		{
			key = KEY_RINGTONE;
		}
		if (!TextUtils.isEmpty(address)) {
			// custom ringtone
			str = CustomNotifyUtils.getCustomValue(key, address, context);
		} else {
			// default ringtone
			str = getDefPref(context).getString(key, "");
		}
		
		Log.d(TAG, "getRingtoneUri:" + str);
		if (!TextUtils.isEmpty(str)) {
			ret = Uri.parse(str);
		}
		return ret;
	}
	
	// set ringtone
	public static void setRingtone(Context context, String key, String value) 
	{
		// Same empty-key fallback as getRingtoneUri; writes only the global store and is not
		// copied into the sync JSON.
		Log.d(TAG, "setRingtone:" + value);
		if(TextUtils.isEmpty(key))
		{
			key = KEY_RINGTONE;
		}
		getDefPref(context).edit().putString(key, value).commit();
	}

	public static boolean isOpenLED(Context context, String address) {
		// The per-contact text is parsed with new Boolean, which gives true only for "true" in any
		// letter case; null or any other text gives false.
		Boolean isOpenLED;
		if (!TextUtils.isEmpty(address)) {
			String s = CustomNotifyUtils.getCustomValue(KEY_OPEN_LED, address,
					context);
			isOpenLED = new Boolean(s);
		} else {
			isOpenLED = getDefPref(context).getBoolean(KEY_OPEN_LED,
					false);
		}
		return isOpenLED;
	}

	/**
	 * Global flag with default false; no per-contact form.
	 */
	public static boolean isEnableForSuccessNotification(Context context) {
		return getDefPref(context).getBoolean(KEY_ENABLE_SUCCED_VIBRATE,
				false);
	}

	/**
	 * These flag getters all default to false and ignore per-contact settings.
	 */
	public static boolean isEnableSmsDeliveryReport(Context context) {
		return getDefPref(context).getBoolean(KEY_SMS_DELIVERY_REPORT, false);
	}

	public static boolean isEnableNotificationMode(Context context) {
		return getDefPref(context).getBoolean(KEY_NOTIFICATION_MODE, false);
	}

	public static boolean isShowRecentContact(Context context) {
		return getDefPref(context).getBoolean(KEY_SHOW_RECENT_CONTACT, false);
	}

	public static boolean isShowMessageCounter(Context context) {
		return getDefPref(context).getBoolean(KEY_SHOW_MESSAGE_COUNTER, false);
	}

	public static boolean isOnlyShowMobileNumber(Context context) {
		return getDefPref(context).getBoolean(KEY_ONLY_SHOW_MOBILE_NUMBER,
				false);
	}

	public static boolean isCursorPositionContentBox(Context context) {
		return getDefPref(context).getBoolean(KEY_CURSOR_POSITION, false);
	}

	public static boolean isShowFailureIcon(Context context) {
		return getDefPref(context).getBoolean(KEY_SHOW_FAILURE_ICON, false);
	}

	public static boolean isShowMmsIcon(Context context) {
		return getDefPref(context).getBoolean(KEY_SHOW_MMS_ICON, false);
	}

	public static boolean isRecentContactInit(Context context) {
		return getDefPref(context).getBoolean(KEY_RECENT_CONTACT_INIT, false);
	}

	public static boolean isHasRated(Context context) {
		return getDefPref(context).getBoolean(KEY_HAS_RATED, false);
	}

	/**
	 * Stored in the default store with default 0; not synced.
	 */
	public static long getLastShowTime(Context context) {
		return getDefPref(context).getLong(START_TIME, 0);
	}

	public static void setLastShowTime(Context context, long value) {
		getDefPref(context).edit().putLong(START_TIME, value).commit();
	}

	public static int getLEDColor(Context context, String address) {
		// Starts at color int 0, which is returned when parsing fails; the global default
		// "#000000" parses to opaque black, 0xFF000000. Any exception, including one from a null
		// or malformed value, is swallowed.
		int color = Color.parseColor("#00000000");
		try {
			String ledColor;
			if (!TextUtils.isEmpty(address)) {
				ledColor = CustomNotifyUtils.getCustomValue(KEY_LED_COLOR,
						address, context);
			} else {
				ledColor = getDefPref(context).getString(KEY_LED_COLOR,
						"#000000");
			}
			color = Color.parseColor(ledColor);
		} catch (Exception e) {
		}
		return color;
	}

	public static int getLEDOnMS(Context context, String address) {
		// Stays at 250 ms when the text is not an int, e.g. "abc" or a number beyond int range;
		// the global default text is also "250".
		int ledOnMS = 250; // 250ms
		try {
			String ledOnTime;
			if (!TextUtils.isEmpty(address)) {
				ledOnTime = CustomNotifyUtils.getCustomValue(KEY_LED_ON_TIME,
						address, context);
			} else {
				ledOnTime = getDefPref(context).getString(KEY_LED_ON_TIME,
						"250");
			}
			ledOnMS = Integer.parseInt(ledOnTime);
		} catch (Exception e) {
			Log.e(TAG, "LED ON MS LONGER THAN INTEGER");
		}

		return ledOnMS;
	}

	public static int getLEDOffMS(Context context, String address) {
		// Same parsing and 250 ms fallback as getLEDOnMS, but for the off period.
		int ledOffMS = 250; // 250ms
		try {
			String ledOffTime;
			if (!TextUtils.isEmpty(address)) {
				ledOffTime = CustomNotifyUtils.getCustomValue(KEY_LED_OFF_TIME,
						address, context);
			} else {
				ledOffTime = getDefPref(context).getString(KEY_LED_OFF_TIME,
						"250");
			}
			ledOffMS = Integer.parseInt(ledOffTime);
		} catch (Exception e) {
			Log.e(TAG, "LED OFF MS LONGER THAN INTEGER");
		}

		return ledOffMS;
	}

	// unlock screen when a new notification message comes
	public static boolean isAutoUnlock(Context context, String address) {
		// The per-contact path reads KEY_AUTO_UNLOCK_LIGHT, while the global path reads
		// KEY_AUTO_LIGHT_SCREEN; the per-contact text is true only for "true".
		Boolean isAutoUnlock;
		if (!TextUtils.isEmpty(address)) {
			String s = CustomNotifyUtils.getCustomValue(KEY_AUTO_UNLOCK_LIGHT,
					address, context);
			isAutoUnlock = new Boolean(s);
		} else {
			isAutoUnlock = getDefPref(context).getBoolean(KEY_AUTO_LIGHT_SCREEN,
					false);
		}
		return isAutoUnlock;
	}

	public static boolean needToUnlockScreen(Context context) {
		// True only when both global flags are set; there is no per-contact form.
		return getDefPref(context).getBoolean(KEY_AUTO_LIGHT_SCREEN, false)
				&& getDefPref(context).getBoolean(KEY_AUTO_UNLOCK_SCREEN, false);
	}

	public static long getScreenLightTime(Context context, String address) {
		// Converts seconds to milliseconds: "5" gives 5000. On any parse failure the global key is
		// reset to "5", even when the bad value was per-contact, and 5000 is returned.
		long ms;
		try {
			String s;
			if (!TextUtils.isEmpty(address)) {
				s = CustomNotifyUtils.getCustomValue(KEY_SCREEN_LIGHT_TIME,
						address, context);
			} else {
				s = getDefPref(context).getString(KEY_SCREEN_LIGHT_TIME, "5");
			}
			ms = Integer.valueOf(s) * 1000L;
		} catch (Exception e) {
			getDefPref(context).edit().putString(KEY_SCREEN_LIGHT_TIME, "5")
					.commit();
			ms = 5000;
		}
		return ms;
	}

	public static boolean isDelayNotify(Context context, String address) {
		// The per-contact text is parsed with new Boolean; the global default is false.
		Boolean isDelayNotify;
		if (!TextUtils.isEmpty(address)) {
			String s = CustomNotifyUtils.getCustomValue(KEY_DELAY_NOTIFY,
					address, context);
			isDelayNotify = new Boolean(s);
		} else {
			isDelayNotify = getDefPref(context).getBoolean(KEY_DELAY_NOTIFY,
					false);
		}
		return isDelayNotify;
	}

	public static boolean isRingtoneWhenPhone(Context context, String address) {
		// The setting alone is not enough: the result is true only when
		// MessageUtils.isPhoneEngaged(context) also returns true.
		boolean isRingtoneWhenPhone;
		if (!TextUtils.isEmpty(address)) {
			String s = CustomNotifyUtils.getCustomValue(
					KEY_RINGTONE_WHEN_PHONE, address, context);
			isRingtoneWhenPhone = new Boolean(s);
		} else {
			isRingtoneWhenPhone = getDefPref(context).getBoolean(
					KEY_RINGTONE_WHEN_PHONE, false);
		}
		return isRingtoneWhenPhone && MessageUtils.isPhoneEngaged(context);
	}
	
	/**
	 * Init flag with default false, not synced; the setter below returns commit's result.
	 */
	public static boolean isCaltelixMsgInited(Context context) {		
		return getDefPref(context).getBoolean(PreferenceHelper.KEY_CALTELIX_MSG_INITED, false);
	}
	
	public static boolean setCaltelixMsgInited(Context context, boolean caltelixInit) {		
		return getDefPref(context).edit().putBoolean(PreferenceHelper.KEY_CALTELIX_MSG_INITED, caltelixInit).commit();
	}

	public static boolean isVibrateWhenPhone(Context context, String address) {
		// Same pattern as isRingtoneWhenPhone: true only when the setting is on and
		// MessageUtils.isPhoneEngaged also returns true.
		boolean isVibrate;
		if (!TextUtils.isEmpty(address)) {
			String s = CustomNotifyUtils.getCustomValue(
					KEY_VIBRATE_WHEN_PHONE, address, context);
			isVibrate = new Boolean(s);
		} else {
			isVibrate = getDefPref(context).getBoolean(
					KEY_VIBRATE_WHEN_PHONE, false);
		}
		return isVibrate && MessageUtils.isPhoneEngaged(context);
	}

	public static long getDelayNotifyInterval(Context context) {
		long ms;
		try {
			// Converts minutes to milliseconds: "5" gives 5 × 60 × 1000 = 300000. A bad value is
			// overwritten with "5", and 300000 is returned.
			ms = Integer.valueOf(getDefPref(context).getString(PreferenceHelper.KEY_DELAY_INTERVAL, "5")) * 60 * 1000L;
		} catch (Exception e) {
			getDefPref(context).edit().putString(PreferenceHelper.KEY_DELAY_INTERVAL, "5")
					.commit();
			ms = 5 * 60 * 1000;
		}
		return ms;
	}
	
	public static long[] getVirbratFreq(Context context,String key, String address) 
	{
		// Parses comma-separated text into a vibration pattern, e.g. "0, 200, 100" gives {0, 200,
		// 100} after trimming; a single number gives a one-element array. Returns null for empty
		// text, or when any list element fails to parse.
		long[] pattern = null;
		String value;
		if (!TextUtils.isEmpty(address)) 
		{
			// custom vibrate
			value = CustomNotifyUtils.getCustomValue(key, address,
					context);
		} else 
		{
			value = getDefPref(context).getString(key,
					context.getString(R.string.vibrate_freq_default));
		}

		if (!TextUtils.isEmpty(value))
		{

			Log.d(TAG, "getVirbratFreq:" + value);
			if (value.indexOf(",") != -1) 
			{
				String[] strs = value.split(",");
				pattern = new long[strs.length];
				for (int i = 0; i < pattern.length; i++) 
				{
					try 
					{
						// One bad element throws away the whole pattern rather than returning part
						// of it.
						pattern[i] = Long.valueOf(strs[i].trim());
					} catch (Exception e) 
					{
						pattern = null;
						break;
					}
				}
			} 
			else 
			{
				pattern = new long[1];
				try 
				{
					pattern[0] = Long.valueOf(value.trim());
				} catch (Exception e)
				{
					// A bad single value falls back to the first entry of the vibrate-frequency
					// array resource.
					pattern[0] = Long.valueOf(context.getResources()
							.getStringArray(R.array.prefValues_vibrate_freq)[0]);
				}
			}
		}
		return pattern;
	}
	
	public static void checkVirbratFreqValid(Context context)
	{
		// Checks the saved global pattern; when it equals the custom marker string, the custom
		// pattern is checked instead. Only comma lists are inspected, and a non-comma value passes
		// unchecked.
		String value = getDefPref(context).getString(KEY_VIBRATE_FREQ, "");
		if (!TextUtils.isEmpty(value)) 
		{
			if (value.equalsIgnoreCase(context
					.getString(R.string.vibrate_freq_custom))) 
			{
				value = getCustomVibrateFreq(context);
			}

			if (value.indexOf(",") != -1)
			{
				String[] strs = value.split(",");
				long[] pattern = new long[strs.length];
				for (int i = 0; i < pattern.length; i++)
				{
					// Any non-digit in a trimmed element, as in "-1" or "1 0", shows a toast and
					// resets the custom pattern to the resource default. The loop does not stop
					// early, so this repeats for each bad character.
					for (int j = 0; j < strs[i].trim().length(); j++) 
					{
						if (!Character.isDigit(strs[i].trim().charAt(j)))
						{
							Toast
									.makeText(
											context,
											context
													.getString(R.string.toast_write_format),
											Toast.LENGTH_SHORT).show();
							setCustomVibrateFreq(
									context,
									context
											.getString(R.string.vibrate_freq_custom_value));
						}
					}
				}
			}
		}
	}
	
	
	// customize notification
	public static int getNotificationResId(Context context, String address)
	{
		// The contact's icon is used only when an address is given, Plugin.sHasCustomNotify is
		// true and the contact has custom settings. Otherwise the global name, default empty, is
		// resolved through CommonLib.getDrawableIdentifierByName.
		String iconString;
		if (!TextUtils.isEmpty(address) && Plugin.sHasCustomNotify
				&& CustomNotifyUtils.isContactCustomed(address, context)) {
			// single contact customize
			iconString = CustomNotifyUtils.getCustomValue(KEY_NOTIFICATION_ICON, address,
					context);
		} else {
			// global customize
			iconString = getDefPref(context).getString(
					KEY_NOTIFICATION_ICON, "");
		}

		return CommonLib.getDrawableIdentifierByName(context, iconString);
	}
	
	//检测是否需要评价
	public static void setRecommendCheckDate(Context context){
		// Saved as year:month:day with no zero padding; Calendar.MONTH counts from 0, hence the
		// +1, so month index 2 is written as 3.
		Calendar cal = Calendar.getInstance();
		String date = String.valueOf(cal.get(Calendar.YEAR))+":"+
			String.valueOf((cal.get(Calendar.MONTH)+1))+":"+
			String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		SharedPreferences prf = getTempPref(context);
		prf.edit().putString(KEY_RECOMMEND_CHECK_DATE, date).commit();
	}
	
	public static String getRecommendCheckDate(Context context){
		// Empty string before setRecommendCheckDate has run.
		SharedPreferences prf = getTempPref(context);
		return  prf.getString(KEY_RECOMMEND_CHECK_DATE, "");
	}
}
