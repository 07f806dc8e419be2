/*
 * Static accessors over one private SharedPreferences file, named by PREFERENCE_NAME, that holds
 * the call and SMS blocking switches, their chosen action codes and other app settings. Every
 * getter and setter opens the file through the passed Context on each call. No instance or init
 * step is needed, and any Context of the app reads the same values. Setters use commit, which
 * writes synchronously, so a value is readable as soon as the setter returns. The nested
 * interfaces hold the int action codes for calls and for SMS.
 */
package com.talratec.smsboxad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Config {

	private static boolean isInit = false;

	/**
	 * Name of the preferences file. Changing it makes every stored setting look unset, so each
	 * getter falls back to its default.
	 */
	public static String PREFERENCE_NAME = "SMARTCALL";
	/**
	 * Keys ending in _INT_KEY are read with getInt, while the _ENABLE_KEY keys below are read as
	 * booleans. Each key must keep one type, since SharedPreferences throws ClassCastException
	 * when a key is read with the wrong getter.
	 */
	public static  String CALLBLOCK_FEATURE_INT_KEY = "callblockType";
	public static String SMSBLOCK_FEAUTURE_INT_KEY = "smsblockType";
	public static String PRIVATECALL_BLOCK_INT_KEY = "privateblockType";
	public static String UNKNOWNCALL_BLOCK_INT_KEY = "unknownblockType";
	
	public static String CALLBLOCK_FEATURE_ENABLE_KEY = "callblock";
	public static String SMSBLOCK_FEAUTURE_ENABLE_KEY = "smsblock";
	public static String PRIVATECALL_BLOCK_ENABLE_KEY = "privateblock";
	public static String UNKNOWNCALL_BLOCK_ENABLE_KEY = "unknownblock";
	public static String ISFIRST_TIME_UP = "isfisttimeopen";
	public static String PASSWORD_KEY = "password";
	
	public static String LAST_AUTO_BACKUP_DATE_KEY = "lastbackdate";

	public static SharedPreferences mPreferences = null;
	
	/**
	 * Returns defaultvalue when the key is absent. The value is read once for the verbose log and
	 * again for the return.
	 */
	public static boolean getBoolValue(Context context,String key,boolean defaultvalue)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Log.v("Get ==>",key+":"+mPreference.getBoolean(key, defaultvalue));
		return mPreference.getBoolean(key, defaultvalue);
	}

	/**
	 * Same as the three-argument form with false as the default, so an unset key reads as
	 * disabled.
	 */
	public static boolean getBoolValue(Context context,String key)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Log.v("Get ==>",key+":"+mPreference.getBoolean(key, false));
		return mPreference.getBoolean(key, false);
	}
	
	/**
	 * Writes and commits the boolean. Any exception, such as one from a null context, is printed
	 * and swallowed, so the caller gets no signal that the write failed.
	 */
	public static void setBooleanValue(String key , boolean value,Context context)
	{
		
		try {
			SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			
			Log.v("Set ==>",key+":"+value);
			mPreference.edit().putBoolean(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to true, so call blocking counts as on until it is explicitly switched off.
	 */
	public static boolean isCallBlockFeatureEnable(Context context)
	{
		return getBoolValue(context,Config.CALLBLOCK_FEATURE_ENABLE_KEY,true);
	}
	
	/**
	 * Returns the stored call action code, or 0 when unset, which equals
	 * FeatureType.FEATURE_DISABLE.
	 */
	public static int getCallBlockFeatureSet (Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Log.v("Setting",Config.CALLBLOCK_FEATURE_INT_KEY+":"+mPreference.getInt(CALLBLOCK_FEATURE_INT_KEY, 0));
		return mPreference.getInt(CALLBLOCK_FEATURE_INT_KEY, 0);
	}
	
	/**
	 * Reads its key directly rather than through getBoolValue. The default is true, so SMS
	 * blocking is on until it is turned off.
	 */
	public static boolean isSMSBlockfeatureEnable(Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Log.v("Setting",Config.SMSBLOCK_FEAUTURE_ENABLE_KEY+":"+mPreference.getBoolean(SMSBLOCK_FEAUTURE_ENABLE_KEY, true));

		return mPreference.getBoolean(SMSBLOCK_FEAUTURE_ENABLE_KEY,true);
	}
	
	/**
	 * Unlike call and SMS blocking, this defaults to false through the two-argument getBoolValue.
	 */
	public static boolean isPrivateCallBlockFeatureEnable(Context context)
	{
		return getBoolValue(context,PRIVATECALL_BLOCK_ENABLE_KEY);
	}

	/**
	 * Returns the stored code, or 0 when the key is unset.
	 */
	public static int getPrivateCallBlockFeatureSet (Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Log.v("Setting",Config.PRIVATECALL_BLOCK_INT_KEY+":"+mPreference.getInt(PRIVATECALL_BLOCK_INT_KEY, 2));
		return mPreference.getInt(PRIVATECALL_BLOCK_INT_KEY, 0);
	}
	
	/**
	 * Defaults to false, like the private call switch.
	 */
	public static boolean isUnknownCallBlockFeatureEnable(Context context)
	{
		return getBoolValue(context,UNKNOWNCALL_BLOCK_ENABLE_KEY);
	}
	
	public static int getUnknownCallBlockFeatureSet (Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Log.d("Setting",Config.UNKNOWNCALL_BLOCK_INT_KEY+":"+mPreference.getInt(UNKNOWNCALL_BLOCK_INT_KEY, 2));
		return mPreference.getInt(UNKNOWNCALL_BLOCK_INT_KEY, 0);
	}
	

	/**
	 * Returns an empty string, not null, for a missing key.
	 */
	public static String getValue(String key,Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Log.d("Setting",key+":"+mPreference.getString(key, ""));
		return mPreference.getString(key, "");
	}
	
	/**
	 * Unlike the feature-specific int getters, an unset key here reads as 2. That equals
	 * FeatureType.DECLINE and SMSFeatureType.DELETE_STORE.
	 */
	public static int getIntValue(String key,Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return mPreference.getInt(key, 2);
	}
	
	/**
	 * Commits immediately and ignores the boolean result of commit.
	 */
	public static void setIntValue(String key,int value,Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		mPreference.edit().putInt(key, value).commit();
	}
	
	public static void setStringValue(String key,String value,Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		mPreference.edit().putString(key, value).commit();
	}
	
	/**
	 * Returns def when the key is absent.
	 */
	public static long getLongValue(String key,long def ,Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return mPreference.getLong(key, def);
	}
	
	public static void setLongValue(String key,long value,Context context)
	{
		SharedPreferences mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		mPreference.edit().putLong(key, value).commit();
	}
	
	
	/**
	 * Call handling codes. Code 0 is shared with SMSFeatureType as the disabled value and matches
	 * the 0 default of the call getters.
	 */
	public interface FeatureType
	{
		public static  final int FEATURE_DISABLE = 0 ;
		public static  final int ANSWER_END = 1 ; 
		public static  final int DECLINE = 2;  
		public static  final int SILENCE = 3;
		public static  final int TOGGLE_RADIO = 4; 
		public static  final int AVOID_CALL_LOGS = 5;
		public static  final int AVOID_CALL_LOGS_INCOMING = 6;
		public static  final int AVOID_CALL_LOGS_OUTGOING = 7;
		public static  final int AVOID_CALL_LOGS_MISS = 8;
	}	
	
	public interface SMSFeatureType
	{
		public static  final int FEATURE_DISABLE = 0 ;
		public static  final int DELETE_ONLY = 1 ; 
		public static  final int DELETE_STORE = 2 ;  
	}	
	
	
	}
