/*
 * Handles two choices on an incoming call: asking the server to answer the caller by SMS, and
 * setting a reminder broadcast five minutes ahead.
 */
package com.lanvazo.aviv.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.dto.SenderReceiverDto;
import com.lanvazo.aviv.receiver.ReminderNotification;
import com.google.gson.Gson;

import java.util.Calendar;

public class IncomingCallService {
	
	/**
	 *  Ask the server to reply to the calling party with an SMS */
	public void sendCallBackSms(Context context, String myNumber, String remotePartyNumber) {
		SenderReceiverDto sendDto = new SenderReceiverDto();
		// The caller becomes the sender and this user the receiver in the posted body. The
		// fire-and-forget HttpClient overload is used, so no result reaches any screen.
		sendDto.setSender(remotePartyNumber);
		sendDto.setReceiver(myNumber);
		String messageReq = new Gson().toJson(sendDto);

		HttpClient httpOperations = new HttpClient();
		String url = "https://ws.backend.example/customer/replywithsms";
		httpOperations.sendRequest(context, url, Method.POST, null, messageReq);
	}
	
	
	public void remaindMeLater(Context context){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE,5);
		
		Intent myIntent = new Intent(context, ReminderNotification.class);
		// Request code 0 and no flags give an equal PendingIntent on each call, so a second call
		// replaces the pending alarm instead of adding one. RTC does not wake a sleeping device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent,0);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
		
	}

}
