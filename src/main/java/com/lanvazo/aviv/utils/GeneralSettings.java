package com.lanvazo.aviv.utils;

public class GeneralSettings {

	public static String HOST = "";
	public static int PORT = 0;
	public static String SERVICE = "";

	public static String USER_NAME = "testuser2";
	public static String PASSWORD = "";
	public static String NICK_NAME = "testuser2";
	
	public static final int MAX_RECORDS_STORE_IM = 1000;
	public static final int MAX_DAYS_RECORDS_STORE_IM = 30;
	/**
	 * Day-first date with 12-hour clock and AM/PM marker, used by DatabaseHandler's date helpers.
	 */
	public static final String CHAT_DATE_FORMAT = "dd/MM/yyyy hh:mm a";
}
