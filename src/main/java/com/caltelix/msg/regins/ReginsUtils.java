/*
 * Looks up a region string for a phone number by loading the code of a separately installed plugin
 * package through a package context and calling its static lookup by reflection. It returns null
 * when the context or number is missing, or when loading or calling the plugin fails.
 */
package com.caltelix.msg.regins;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 
 * provides location info of the phone number 
 */

public class ReginsUtils {
	/**
	 * 
	 * get the location of the number
	 * 
	 * */
	
	public static String getLocation(String mAddress, Context  mContext) {
		String mRegion=null;
        if (mContext==null || TextUtils.isEmpty(mAddress)){
        	return mRegion;
        }
        try {
        	String packageName = "com.caltelix.msg.plugin.regins";
        	Context contextReginsPlugin = mContext.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE);
            
            ClassLoader classLoader = contextReginsPlugin.getClassLoader();
            Class customClass = classLoader.loadClass("com.caltelix.msg.plugin.regins.common.CommonLib");
            Method method =  customClass.getMethod("getOwner", new Class[] {String.class, Context.class} );
            // The looked-up method is static, so the receiver is null, and it is given the
            // plugin's own context rather than the caller's.
            mRegion = (String)method.invoke(null, new Object[] {mAddress, contextReginsPlugin } );
        } catch (Exception e) {
        	  //The Plugin is not installed
        	 Log.d("ReginsUtils", "REGINS NOT FOUND" );
        	 e.printStackTrace();
        }
               
		return mRegion;
	}
}
