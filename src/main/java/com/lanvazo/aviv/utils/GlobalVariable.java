/*
 * Keeps process-wide state in public static fields that any screen or service reads and writes
 * directly, with no locking and no saving. Every value returns to its default (null, "" or 0) when
 * the process starts again, and nothing here checks for null, so a value must be set before
 * another part reads it.
 */
package com.lanvazo.aviv.utils;

/**
 * Values shared across screens and services for the running process.
 */
public class GlobalVariable {

	// 0 = Android SIP (VivaService), 1 = the vendor stack (VivaDService).
	public static int CURRENT_SIP_STACK = 1;

	public static String Device_id;
	public static String selected_phone_number;
	public static String selected_country_name;
	// The dialling code digits, e.g. "91".
	public static String selected_country_code;
	public static String selectedCountryFlag = "";
	public static String Login_mobileno;
	/**
	 * Porta_sip_ip, the password and the port keep their empty values and 0 until the server
	 * details are assigned.
	 */
	public static String Porta_sip_ip = "";
	public static String SIP_SERVER_PASSWORD = "";
	public static int SIP_SERVER_PORT = 0;
	public static String Session_id;
	public static String selected_otp_code;
	// The number of the party of the current incoming call.
	public static String callPeerNumber;
	public static String dialer_phone_number;
	public static String dialler_name = "";
}
