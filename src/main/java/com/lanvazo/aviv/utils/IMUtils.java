/*
 * Builds chat addresses from phone numbers, strips addresses back to the number and formats chat
 * times, all as stateless static calls that take their fixed parts from GeneralSettings.
 */
package com.lanvazo.aviv.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for chat addresses and chat times.
 */
public class IMUtils {

	/** "15550100" gives "15550100@" + the chat service name. */
	public static String getXmppUserID(String number) {
		return number + "@" + GeneralSettings.SERVICE;
	}

	/** "15550100@host/resource" gives "15550100"; a plain number is returned as it is. */
	public static String getNumberOnly(String address) {
		if (address == null) {
			return null;
		}
		int at = address.indexOf('@');
		if (at >= 0) {
			// Cutting at '@' first also drops any "/resource" after the host; the slash step then
			// handles an address such as "15550100/res" that has no '@'.
			address = address.substring(0, at);
		}
		int slash = address.indexOf('/');
		if (slash >= 0) {
			address = address.substring(0, slash);
		}
		return address;
	}

	public static String getDateTime(long millis) {
		// A new SimpleDateFormat on each call, since that class is not thread-safe and calls from
		// different threads then share no formatter.
		return new SimpleDateFormat(GeneralSettings.CHAT_DATE_FORMAT).format(new Date(millis));
	}
}
