package com.lanvazo.aviv.utils;

import android.content.Context;

/**
 * Keeps the session id in its own preferences file.
 */
public class SessionPreference {

	private static final String PREF_NAME = "aviv_session";
	private static final String KEY_SESSION = "session";

	public static void setMyStringPref(Context context, String value) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SESSION, value).commit();
	}

	public static String getMyStringPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_SESSION, "");
	}
}
