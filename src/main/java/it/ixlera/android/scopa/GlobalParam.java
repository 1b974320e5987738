/*
 * Reads and writes global boolean and integer settings in the application's shared preferences,
 * through one lazily created instance. Each getter falls back to a built-in default for keys it
 * knows. For an unknown key, it returns false or -1 instead of failing. Setters write through one
 * shared editor and commit at once. The application's prefs must exist before the first
 * getInstance call.
 */
package it.ixlera.android.scopa;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static GlobalParam singleton = null;
	public static String TAG = "GlobalParam";
	private SharedPreferences prefs;
	private SharedPreferences.Editor mEditor;
	private Map<String, Boolean> defaultBoolean;
	private Map<String, Integer> defaultInt;

	public static final String GBL_BOOL_AD_MARVEL = "GBL_BOOL_AD_MARVEL";
	
	public static final String GBL_PERC_AD_MARVEL = "GBL_PERC_AD_MARVEL";
	public static final String GBL_PERC_AD_MARVEL_INTERSTITIAL = "GBL_PERC_AD_MARVEL_INTERSTITIAL";
	public static final String GBL_PERC_AD_MOBFOX = "GBL_PERC_AD_MOBFOX";
	public static final String GBL_PERC_AD_MOBFOX_INTERSTITIAL = "GBL_PERC_AD_MOBFOX_INTERSTITIAL";
	
	public static final String GBL_PERC_SL = "GBL_PERC_SL";
	
	public static final String GBL_INT_CONVERT_WIFI = "GBL_INT_CONVERT_WIFI";
	public static final String GBL_INT_WAIT_AVVIA_PARTITA = "GBL_INT_WAIT_AVVIA_PARTITA";
	public static final String GBL_INT_DELAY_NEXT_LOGIN = "GBL_INT_DELAY_NEXT_LOGIN";
	public static final String GBL_INT_DELAY_NEXT_SEARCH_WIFI = "GBL_INT_DELAY_NEXT_SEARCH_WIFI";
	public static final String GBL_INT_DELAY_NEXT_SEARCH_3G = "GBL_INT_DELAY_NEXT_SEARCH_3G";
	public static final String GBL_INT_DELAY_NEXT_READ_MSG = "GBL_INT_DELAY_NEXT_READ_MSG";
	public static final String GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY = "GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY";

	// PRIVATE constructor
	private GlobalParam() {
		ScopaApplication.log(TAG, "constructor()");
		ScopaApplication app = ScopaApplication.getInstance();
		// Reads prefs from the application instance, so that instance must already have its prefs
		// set.
		prefs = app.prefs;
		mEditor = prefs.edit();

		defaultBoolean = new HashMap<String, Boolean>();
		// Defaults are used only while a key has never been stored. They are what getBool and
		// getInt return before any setter runs.
		defaultBoolean.put(GBL_BOOL_AD_MARVEL, false);

		// Every integer key declared above has an entry here.
		defaultInt = new HashMap<String, Integer>();
		defaultInt.put(GBL_PERC_AD_MARVEL, 0);
		defaultInt.put(GBL_PERC_AD_MARVEL_INTERSTITIAL, 0);
		defaultInt.put(GBL_PERC_AD_MOBFOX, 0);
		defaultInt.put(GBL_PERC_AD_MOBFOX_INTERSTITIAL, 0);
		
		defaultInt.put(GBL_PERC_SL, 0);
		defaultInt.put(GBL_INT_CONVERT_WIFI, 0);
		defaultInt.put(GBL_INT_WAIT_AVVIA_PARTITA, 3000);
		defaultInt.put(GBL_INT_DELAY_NEXT_LOGIN, 15000);
		defaultInt.put(GBL_INT_DELAY_NEXT_SEARCH_WIFI, 5000);
		defaultInt.put(GBL_INT_DELAY_NEXT_SEARCH_3G, 5000);
		defaultInt.put(GBL_INT_DELAY_NEXT_READ_MSG, 2000);
		defaultInt.put(GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY, 5000);
	}

	public static GlobalParam getInstance() {
		if (singleton == null) {
			singleton = new GlobalParam();
		}
		return singleton;
	}

	public boolean getBool(String mKey) {
		try {
			// An unknown key gives null, and unboxing it throws NullPointerException. The catch
			// then returns false. A key stored with another type makes getBoolean throw
			// ClassCastException, with the same result.
			final boolean mDef = defaultBoolean.get(mKey);
			ScopaApplication.log(TAG, "getBool() " + mKey + "=" + prefs.getBoolean(mKey, mDef));
			return prefs.getBoolean(mKey, mDef);
		} catch (Exception e) {
			ScopaApplication.log(TAG, "getBool() - EXCEPTION " + mKey);
			return false;
		}
	}

	/**
	 * Synchronized so that two writers do not interleave on the shared editor.
	 */
	public synchronized void setBool(String mKey, boolean mVal) {
		ScopaApplication.log(TAG, "setBool() " + mKey + "=" + mVal);
		mEditor.putBoolean(mKey, mVal);
		// commit writes to storage synchronously, so the caller waits until the value is saved.
		mEditor.commit();
	}

	public int getInt(String mKey) {
		try {
			// Same fallback as getBool. For example, getInt("X") with an unregistered key returns
			// -1, a value no default above uses.
			final int mDef = defaultInt.get(mKey);
			ScopaApplication.log(TAG, "getInt() " + mKey + "=" + prefs.getInt(mKey, mDef));
			return prefs.getInt(mKey, mDef);
		} catch (Exception e) {
			ScopaApplication.log(TAG, "getInt() - EXCEPTION " + mKey);
			return -1;
		}
	}

	public synchronized void setInt(String mKey, int mVal) {
		ScopaApplication.log(TAG, "setInt() " + mKey + "=" + mVal);
		mEditor.putInt(mKey, mVal);
		// Writes synchronously, like setBool.
		mEditor.commit();
	}
}
