/*
 * Keeps every stored preference behind string key constants. Values go either in one shared
 * default file or in numbered files whose file name is the number as text. The typed setters each
 * open an editor, put one value and commit it at once. The getters take a caller default, or fall
 * back to "" for strings. The helpers for login, country, country list and service URLs wrap these
 * calls, so the private keys are used only inside this class.
 */
package com.valmelia.hap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * All uses of Preferences should be here
 * 
 * s=String,i=Int,l=Long,f=Float,b=Boolean
 * 
 * Keep public k{ey} names here (not in modules)
 */

public class P {
	/** Preference files */
	public static final int PREF_FILE_TERMS       = 2;
	/**
	 * sp(int) turns the number into the file name with String.valueOf, so this constant selects
	 * the file "3"; two constants with the same number would share one file.
	 */
	public static final int PREF_FILE_COUNTRIES   = 3;
	public static final int PREF_FILE_APP_STARTUP = 4;
	public static final int PREF_FILE_MIP_VERSION = 6;
	public static final int PREF_FILE_PROFILE     = 7;

	/** Login state */
	public static final String KEY_USER_ID = "P.KEY_USER_ID";
	/**
	 * Private, so it is read and written only through setLoginInfo, getMipId and getAuthToken.
	 */
	private static final String KEY_MIP_ID = "P.KEY_MIP_ID";
	private static final String KEY_AUTH_TOKEN = "P.KEY_AUTH_TOKEN";

	/** Current Country */
	public static final String KEY_CUR_COUNTRY_ID            = "P.KEY_CUR_COUNTRY_ID";
	private static final String KEY_CUR_COUNTRY_NAME           = "P.KEY_CUR_COUNTRY_NAME";
	private static final String KEY_CUR_COUNTRY_NEED_VIN       = "P.KEY_CUR_COUNTRY_NEED_VIN";
	private static final String KEY_CUR_COUNTRY_NEED_ZIP       = "P.KEY_CUR_COUNTRY_NEED_ZIP";
	private static final String KEY_CUR_COUNTRY_IS_AMIE        = "P.KEY_CUR_COUNTRY_IS_AMIE";
	private static final String KEY_CUR_COUNTRY_IS_LINKAWAY    = "P.KEY_CUR_COUNTRY_IS_LINKAWAY";
	private static final String KEY_CUR_COUNTRY_IS_FF          = "P.KEY_CUR_COUNTRY_IS_FF";
	private static final String KEY_CUR_COUNTRY_IS_NOP         = "P.KEY_CUR_COUNTRY_IS_NOP";
	private static final String KEY_CUR_COUNTRY_USRID_EMAIL    = "P.KEY_CUR_COUNTRY_USRID_EMAIL";
	/** List of countries */
	private static final String KEY_COUNTRIES = "P.KEY_COUNTRIES";

	/** Time difference */
	public static final String KEY_TIME_DIFF = "P.KEY_TIME_DIFF";

	/** Terms vers/url/text */
	public static final String KEY_TERMS_VER = "P.KEY_TERMS_VER";
	public static final String KEY_TERMS_URL = "P.KEY_TERMS_URL";
	public static final String KEY_TERMS_TXT = "P.KEY_TERMS_TXT";
	
	/** Store the Choreo BE svcs url */
	private static final String KEY_BE_SERVICES_URL = "P.KEY_BE_SERVICES_URL";
	/** Store the tethering url */
	private static final String KEY_TETHERING_URL   = "P.KEY_TETHERING_URL";
    /** Store the faq url */
    private static final String KEY_FAQ_URL   = "P.KEY_FAQ_URL";
	/** Profile */
	public static final String KEY_PROFILE = "P.KEY_PROFILE";
	public static final String KEY_BAIDU_USER_TOKEN = "P.KEY_BAIDU_USER_TOKEN";

	/** App startup flag */
	public static final String KEY_APP_STARTUP = "P.KEY_APP_STARTUP";
	public static final String KEY_BT_SERVER_TYPE_SECURED = "KEY_BT_SERVER_TYPE_SECURED";
	
	public static final String KEY_CAN_BUY_SUB = "P.KEY_CAN_BUY_SUB";

	// ------------------------------------------------------------
	public static SharedPreferences sp() {
		// Shared "ProgPref" file in private mode; the no-file getters and setters all use it.
		return A.getContext().getSharedPreferences("ProgPref", Context.MODE_PRIVATE);
	}
	/**
	 * Opens the file named by the number, separate from "ProgPref", so the same key can hold
	 * different values in different files.
	 */
	public static SharedPreferences sp(int pref_file) {
		return A.getContext().getSharedPreferences(String.valueOf(pref_file), Context.MODE_PRIVATE);
	}
	/**
	 * Commit made by caller
	 */
	@SuppressLint("CommitPrefEdits")
	public static SharedPreferences.Editor ed() {
		// Nothing is written until the caller calls commit or apply on the returned editor.
		return sp().edit();
	}
	@SuppressLint("CommitPrefEdits")
	public static SharedPreferences.Editor ed(int pref_file) {
		return sp(pref_file).edit();
	}
	// ------------------------------------------------------------

	/** Set */
	public static void setS(String key, String value) {
		SharedPreferences.Editor edit = ed();
		edit.putString(key, value);
		// commit writes synchronously and blocks until the change is stored, so calling it on the
		// UI thread waits for that disk write.
		edit.commit();
	}
	/**
	 * Same as setS(key, value), but in the numbered file; there are no numbered-file variants for
	 * the other types here.
	 */
	public static void setS(String key, String value, int pref_file) {
		SharedPreferences.Editor edit = ed(pref_file);
		edit.putString(key, value);
		edit.commit();
	}
	public static void setI(String key, int value) {
		SharedPreferences.Editor edit = ed();
		edit.putInt(key, value);
		edit.commit();
	}
	public static void setL(String key, long value) {
		SharedPreferences.Editor edit = ed();
		edit.putLong(key, value);
		edit.commit();
	}
	public static void setF(String key, float value) {
		SharedPreferences.Editor edit = ed();
		edit.putFloat(key, value);
		edit.commit();
	}
	public static void setB(String key, boolean value) {
		SharedPreferences.Editor edit = ed();
		edit.putBoolean(key, value);
		edit.commit();
	}
	/** Get */
	public static String getS(String key) {
		// A missing key gives "" rather than null, so callers cannot tell an absent value from a
		// stored empty string.
		return sp().getString(key, "");
	}
	public static String getS(String key, int pref_file) {
		return sp(pref_file).getString(key, "");
	}
	/**
	 * Use this overload when the caller needs its own default, for example null, to spot a missing
	 * key.
	 */
	public static String getS(String key, String defValue) {
		return sp().getString(key, defValue);
	}
	public static int getI(String key, int defValue) {
		return sp().getInt(key, defValue);
	}
	public static long getL(String key, long deflongValue) {
		return sp().getLong(key, deflongValue);
	}
	public static float getF(String key, float defaultFloatValue) {
		return sp().getFloat(key, defaultFloatValue);
	}
	public static boolean getB(String key, boolean defBooleanValue) {
		return sp().getBoolean(key, defBooleanValue);
	}
	// ------------------------------------------------------------

	public static void setCountries(String json) {
		// The country list lives in file "3" alone, so it is stored and read apart from the
		// current-country keys in "ProgPref".
		SharedPreferences.Editor edit = ed(PREF_FILE_COUNTRIES);
		edit.putString(KEY_COUNTRIES, json);
		edit.commit();
	}
	public static String getCountries() {
		return sp(PREF_FILE_COUNTRIES).getString(KEY_COUNTRIES, "");
	}

	// ------------------------------------------------------------

	public static void setLoginInfo(String mipId, String authToken) {
		// Both values go in one editor and one commit, so they are written together.
		SharedPreferences.Editor edit = ed();
		edit.putString(KEY_MIP_ID, mipId);
		edit.putString(KEY_AUTH_TOKEN, authToken);
		edit.commit();
	}
	public static String getMipId() { return sp().getString(KEY_MIP_ID, ""); }
	public static String getAuthToken() { return sp().getString(KEY_AUTH_TOKEN, ""); }
	
	// ------------------------------------------------------------
	
	public static String getCountryId() {
		// Falls back to "cn" when no current country has been stored.
		return sp().getString(KEY_CUR_COUNTRY_ID, "cn");
	}
	/**
	 * Returns false when the flag has never been stored.
	 */
	public static boolean isCountryUserIdEmail() {
		return sp().getBoolean(KEY_CUR_COUNTRY_USRID_EMAIL, false);
	}

	// ------------------------------------------------------------

	public static void setChoreoServicesUrl(String url) {
		SharedPreferences.Editor edit = ed();
		edit.putString(KEY_BE_SERVICES_URL, url);
		edit.commit();
	}
	public static String getChoreoServicesUrl() {
		return sp().getString(KEY_BE_SERVICES_URL, "");
	}

	/**
	 * Goes through setS and getS, so it uses the default file and reads "" when unset.
	 */
	public static void setTetheringUrl(String url) { setS(KEY_TETHERING_URL, url); }
	public static String getTetheringUrl() { return getS(KEY_TETHERING_URL); }

    public static void setFaqUrl(String url) { setS(KEY_FAQ_URL, url); }
    public static String getFaqUrl() { return getS(KEY_FAQ_URL); }
}
