/*
 * Reads and writes strings, integers and booleans in one private preferences file, each call
 * looking the file up again by name from the Context given.
 */
package com.lanvazo.aviv.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named preferences file of the app, whatever Context is passed.
 */
public class MySharedPreference {

	private static final String PREF_NAME = "aviv_preferences";

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE keeps the file to this app, and any Context of the app reaches the same
		// file.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void writeString(Context context, String key, String value) {
		// commit writes synchronously before returning; its success result is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String readString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void writeInteger(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static int readInteger(Context context, String key, int defValue) {
		// Returns defValue when the key is absent; a key stored with another type makes getInt
		// throw ClassCastException.
		return prefs(context).getInt(key, defValue);
	}

	public static void writeBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean readBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}
}
