/*
 * Static helpers that read and write typed values, including serialized objects, in one
 * SharedPreferences file shared across the app. Four static settings steer every call: the file
 * name, the operating mode, a version prefix added to every key, and whether saves use apply() or
 * commit(). Every call reopens the file through getSharedPreferences, so a changed setting affects
 * all later reads and writes and should be set before values are stored. Getters turn read errors
 * into the caller's default value.
 */
package com.elvivik.Meckano.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Set;

public class PrefsManager {

	/**
	 * False by default, so saves block on commit() until the write reaches disk; true switches
	 * them to apply(), which returns at once.
	 */
	private static boolean commitAsynchronously = false;
	private static int operatingMode = Context.MODE_PRIVATE;
	/**
	 * Empty by default, so keys are stored exactly as given.
	 */
	private static String preferenceVersion = "";
	/**
	 * Null until first use, when getPreferencesFile sets it to the package name.
	 */
	private static String preferencesFile;

	public static void clearSerializable(Context applicationContext,
			String name) {
		saveSerializable(applicationContext, name, null);
	}

	/**
	 * With version "v2", the name "token" is stored under "v2token". Changing the version
	 * therefore hides values saved under the old prefix from every getter.
	 */
	private static String fixKey(String key) {
		return preferenceVersion + key;
	}

	/**
	 * A null name returns false regardless of defaultValue; the other getters likewise return 0,
	 * 0F or null. Reading a key that holds another type throws inside SharedPreferences, and the
	 * catch turns that into defaultValue.
	 */
	public static boolean getBoolean(Context applicationContext, String name,
			boolean defaultValue) {
		if (name == null) {
			return false;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return prefs.getBoolean(fixKey(name), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float getFloat(Context applicationContext, String name,
			float defaultValue) {
		if (name == null) {
			return 0F;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return prefs.getFloat(fixKey(name), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getInt(Context applicationContext, String name,
			int defaultValue) {
		if (name == null) {
			return 0;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return prefs.getInt(fixKey(name), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLong(Context applicationContext, String name,
			long defaultValue) {
		if (name == null) {
			return 0;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return prefs.getLong(fixKey(name), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getOperatingMode() {
		return operatingMode;
	}

	/**
	 * Default preferencesFile is the application package name<br/>
	 * 
	 * @param applicationContext
	 */
	public static String getPreferencesFile(Context applicationContext) {
		// A name set through setPreferencesFile wins; passing null there makes the next call fall
		// back to the package name again.
		if (preferencesFile == null) {
			preferencesFile = applicationContext.getPackageName();
		}
		return preferencesFile;
	}

	/**
	 * Reading serializable objects<br>
	 * The caller casts the result to its original type.<br/>
	 * Failed type casting may occur at runtime, however.
	 * 
	 * @param applicationContext
	 *            {@link android.content.Context} object
	 * @param name
	 *            name of the object saved
	 * @return Stored object saved as a <code>Serializable</code> element
	 */
	public static Object getSerializable(Context applicationContext,
			String name) {
		// Returns null when the name is null or when reading or deserialization throws; the caller
		// must cast the result.
		if (name == null) {
			return null;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return ObjectSerializer.deserialize(prefs.getString(fixKey(name),
					null));
		} catch (Exception e) {
			return null;
		}
	}

	public static SharedPreferences getSharedPreferences(
			Context applicationContext) {
		// Called on every access, so the current file name and mode are picked up each time.
		return applicationContext.getSharedPreferences(
				getPreferencesFile(applicationContext), getOperatingMode());
	}

	public static String getString(Context applicationContext, String name,
			String defaultValue) {
		if (name == null) {
			return null;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return prefs.getString(fixKey(name), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Set<String> getStringSet(Context applicationContext,
			String name, Set<String> defaultVal) {
		if (name == null) {
			return null;
		}
		SharedPreferences prefs = getSharedPreferences(applicationContext);
		try {
			return prefs.getStringSet(fixKey(name), defaultVal);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	public static String getVersion() {
		return preferenceVersion;
	}

	public static boolean isCommitAsynchronously() {
		return commitAsynchronously;
	}

	private static SharedPreferences.Editor newEditor(Context applicationContext) {
		return getSharedPreferences(applicationContext).edit();
	}

	public static void saveBoolean(Context applicationContext, String name,
			boolean value) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			prefs.putBoolean(fixKey(name), value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both paths persist the edit: commit() waits and its boolean result is ignored, while
		// apply() queues the disk write. Every save method ends with the same choice.
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	public static void saveFloat(Context applicationContext, String name,
			float value) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			prefs.putFloat(fixKey(name), value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	public static void saveInt(Context applicationContext, String name, int value) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			prefs.putInt(fixKey(name), value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	public static void saveLong(Context applicationContext, String name,
			long value) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			prefs.putLong(fixKey(name), value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	/**
	 * Save object to Preference
	 * 
	 * @param applicationContext
	 *            {@link android.content.Context} object
	 * @param name
	 *            name of the object saved
	 * @param object
	 *            object that need be saved to preference
	 */
	public static void saveSerializable(Context applicationContext,
			String name, Serializable object) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			// A null object stores a null string, which SharedPreferences treats as removing the
			// key; clearSerializable relies on this.
			if (object == null) {
				prefs.putString(fixKey(name), null);
			} else {
				prefs.putString(fixKey(name),
						ObjectSerializer.serialize(object));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	public static void saveString(Context applicationContext, String name,
			String value) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			prefs.putString(fixKey(name), value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	public static void saveStringSet(Context applicationContext, String name,
			Set<String> value) {
		SharedPreferences.Editor prefs = newEditor(applicationContext);
		try {
			prefs.putStringSet(fixKey(name), value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (commitAsynchronously) {
			prefs.apply();
		} else {
			prefs.commit();
		}
	}

	public static void setCommitAsynchronously(boolean commitAsynchronously) {
		PrefsManager.commitAsynchronously = commitAsynchronously;
	}

	/**
	 * The mode is passed to getSharedPreferences on every access, so it applies from the next call
	 * on.
	 */
	public static void setOperatingMode(int mode) {
		operatingMode = mode;
	}

	public static void setPreferencesFile(String preferencesFile) {
		PrefsManager.preferencesFile = preferencesFile;
	}

	/**
	 * Sets a version name that is prefixed to keys when saving and reading preferences
	 */
	public static void setVersion(String versionName) {
		preferenceVersion = versionName;
	}

}
