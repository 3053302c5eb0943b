/*
 * Stores and reads the session id under one preference key through MySharedPreference. A read
 * before any write gives the empty string.
 */
package com.lanvazo.aviv.utils;

import android.content.Context;

/**
 * Keeps the session id among the app's preferences.
 */
public class SessionPreference {

	private static final String KEY_SESSION = "session";

	public static void setSessionId(Context context, String value) {
		MySharedPreference.writeString(context, KEY_SESSION, value);
	}

	public static String getSessionId(Context context) {
		return MySharedPreference.readString(context, KEY_SESSION, "");
	}
}
