/*
 * Joins the bodies of all parts of a received SMS, finds the first code in them and sends it as an
 * in-app broadcast. Nothing is sent when no code is found, and any failure is only logged.
 */
package com.lanvazo.aviv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Incoming SMS (android.provider.Telephony.SMS_RECEIVED): the OTP in the message (the first group
 * of 4 to 8 digits) is handed on to the OTP screens (OtpScreen, LoginOTP) with the in-app
 * broadcast "SmsMessage.intent.MAIN" and the extra "otp_pass".
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = SmsReceiver.class.getCanonicalName();
	/**
	 * The lookarounds require a run of exactly 4 to 8 digits: in "Code 482913" it finds 482913,
	 * while a 10-digit run matches nothing.
	 */
	private static final Pattern OTP = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			StringBuilder text = new StringBuilder();
			for (Object pdu : pdus) {
				// From Android M on, createFromPdu takes the format extra to choose the PDU
				// format.
				SmsMessage sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						? SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
						: SmsMessage.createFromPdu((byte[]) pdu);
				text.append(sms.getMessageBody());
			}
			Matcher m = OTP.matcher(text);
			if (m.find()) {
				context.sendBroadcast(new Intent("SmsMessage.intent.MAIN").setPackage(context.getPackageName())
						.putExtra("otp_pass", m.group()));
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not read the SMS", e);
		}
	}
}
