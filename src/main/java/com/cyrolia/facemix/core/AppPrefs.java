/*
 * Wraps one private SharedPreferences file named after the package, with typed getters and
 * setters; the key constants name the stored entries. Each setter commits synchronously, and
 * getters return false, 0 or an empty string for a key that was never set.
 */
package com.cyrolia.facemix.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
	public static final String MENU_SHOWN_KEY = "l_menushown";
	public static final String FACEBOOK_SHARED_KEY = "s_facebook";
	public static final String TWITTER_SHARED_KEY = "s_twitter";

	public static final String VIEW_INTRO_KEY = "view_intro";

	public static final String INTRO_DATE_KEY = "intro_date";
	public static final String INTRO_DATA_KEY = "intro_data";

	public static final String CAM_LAST_PATH_KEY = "cam_lastpath";

	String packageName = null;
	private SharedPreferences prefs = null;

	public AppPrefs(Context context) 
	{
		packageName = context.getPackageName();
		// Because the file name is the package name, every AppPrefs instance in the app reads and
		// writes the same store.
		prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}

	public void setBoolean(String key, boolean value)
	{
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		// commit writes to disk before returning, so a value set here is stored before the next
		// line runs, at the cost of blocking the calling thread.
		edit.commit();
	}
	public boolean getBoolean(String key)
	{
		return prefs.getBoolean(key, false);
	}
	public long getLong(String key)
	{
		return prefs.getLong(key, 0);
	}
	public String getString(String key)
	{
		return prefs.getString(key, "");
	}
	
	/* Type specific methods */

	public void setLong(String key, long value)
	{
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.commit();
	}
	public void setString(String key, String value)
	{
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
}
