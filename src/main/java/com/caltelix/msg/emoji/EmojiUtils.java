/*
 * Loads code from a separate emoji plugin package through reflection and uses it to turn text into
 * emoji spans and to read the resource ids or codes of one emoji category. Each public method
 * first calls createPluginContext, which rejects the plugin unless its signature matches this
 * app's, and then loads plugin classes by name through that context's class loader. getEmojiText
 * catches any failure and falls back to the plain text. The two array getters pass every exception
 * on to the caller.
 */
package com.caltelix.msg.emoji;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EmojiUtils {

	/**
	 * Pairs one emoji icon's resource id with its code, with plain accessors and no checks.
	 */
	public static class IconPropertie {
		int resId;
		String code;

		public void setCode(String code) {
			this.code = code;
		}
		public String getCode() {
			return this.code;
		}
		public void setResId(int name) {
			this.resId = name;
		}
		public int getResId() {
			return this.resId;
		}
	}

    /**
     * Returns null when context is null or text is empty. Any failure to load or invoke the
     * plugin, including the SecurityException from a signature mismatch, is caught here and yields
     * the text unchanged in a new builder.
     */
    public static SpannableStringBuilder getEmojiText(Context context, CharSequence text){
		SpannableStringBuilder builder = null;
		if(context != null && !TextUtils.isEmpty(text)) {
			Context pluginContext = null;
			try {
				pluginContext = createPluginContext(context);
				Class clazz_changer = pluginContext.getClassLoader().loadClass("com.caltelix.msg.plugin.emoji.SwitcheSpan");
				Method method = clazz_changer.getMethod("setChange", new Class[]{Context.class,CharSequence.class});
				// setChange is called statically, with a null receiver, and gets the plugin
				// context rather than the caller's context.
				builder = (SpannableStringBuilder)method.invoke(null, new Object[] {pluginContext, text});
			} catch(Exception e) {
				Log.d("EmojiUtils", "EMOJI NOT FOUND");
				return new SpannableStringBuilder(text);
			}
		}
        return builder;
    }
    
    /**
     * type must be the name of a public static int field on EmojiSpecies, whose value selects the
     * category; an unknown name makes getField throw NoSuchFieldException.
     */
    public static int[] getEmojiResIdArrayByType(Context context, String type) throws Exception{
    	int[] resIds = null;
    	Context pluginContext = createPluginContext(context);
    	Class clazz_changer = pluginContext.getClassLoader().loadClass("com.caltelix.msg.plugin.emoji.EmojiSpecies");
		Method method_getInstance = clazz_changer.getMethod("getInstance");
		// getInstance is static, so the Class passed as receiver is ignored by invoke.
		Object obj = method_getInstance.invoke(clazz_changer);

		Method method_loadDefaultEmoji = clazz_changer.getMethod("loadDefaultEmoji", new Class[]{Context.class});
		// loadDefaultEmoji runs on the singleton on every call, before the category lookup, and
		// gets the caller's context, not the plugin context.
		method_loadDefaultEmoji.invoke(obj, new Object[]{context});
		Field field = clazz_changer.getField(type);
		// The field is static, so the target argument is ignored; a field of another type fails
		// the Integer cast.
		Integer specieType = (Integer)field.get(clazz_changer);

		Method method_getSpecie = clazz_changer.getMethod("getSpecie", new Class[]{int.class});
		Object object_specie = method_getSpecie.invoke(obj, specieType);
		Class object_clazz = pluginContext.getClassLoader().loadClass("com.caltelix.msg.plugin.emoji.Specie");
		Method method_getResIdArray = object_clazz.getMethod("getResIdArray");
		resIds = (int[])method_getResIdArray.invoke(object_specie);
    	return resIds;
    }
    
    /**
     * Follows the same reflective steps as getEmojiResIdArrayByType and differs only in calling
     * getCodeArray on the category object.
     */
    public static String[] getEmojiCodeArrayByType(Context context, String type) throws Exception{
    	String[] codes = null;
    	Context pluginContext = createPluginContext(context);
    	Class clazz_changer = pluginContext.getClassLoader().loadClass("com.caltelix.msg.plugin.emoji.EmojiSpecies");
		Method method_getInstance = clazz_changer.getMethod("getInstance");
		Object obj = method_getInstance.invoke(clazz_changer);

		Method method_loadDefaultEmoji = clazz_changer.getMethod("loadDefaultEmoji", new Class[]{Context.class});
		method_loadDefaultEmoji.invoke(obj, new Object[]{context});
		Field field = clazz_changer.getField(type);
		Integer specieType = (Integer)field.get(clazz_changer);

		Method method_getSpecie = clazz_changer.getMethod("getSpecie", new Class[]{int.class});
		Object object_specie = method_getSpecie.invoke(obj, specieType);
		Class object_clazz = pluginContext.getClassLoader().loadClass("com.caltelix.msg.plugin.emoji.Specie");
		Method method_getCodeArray = object_clazz.getMethod("getCodeArray");
		codes = (String[])method_getCodeArray.invoke(object_specie);
    	return codes;
    }

    /**
     * checkSignatures also reports no match when the plugin is not installed, so a missing plugin
     * ends in SecurityException before createPackageContext can throw NameNotFoundException.
     * CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load the plugin's
     * classes.
     */
    private static Context createPluginContext(Context context) throws PackageManager.NameNotFoundException {
    	String pluginPackage = "com.caltelix.msg.plugin.emoji";
    	if (context.getPackageManager().checkSignatures(context.getPackageName(), pluginPackage)
    			!= PackageManager.SIGNATURE_MATCH) {
    		throw new SecurityException("Signature of " + pluginPackage + " does not match");
    	}
    	return context.createPackageContext(pluginPackage, Context.CONTEXT_INCLUDE_CODE);
    }
}
