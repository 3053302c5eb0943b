/*
 * Stores an outgoing message that has already been sent. It builds an IMEvent marked outgoing and
 * seen, with chat type 1, the caller's receipt id and status, and the current time. It then
 * inserts the event into the database without touching any on-screen list.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.util.Log;

import com.lanvazo.aviv.utils.DatabaseHandler;
import com.lanvazo.aviv.utils.IMEvent;

public class ComposeChatService {
	
	private static final String TAG = ComposeChatService.class.getCanonicalName();
	/**
	 *	Store a sent message in the database 
	 * */
	public void storeSentMessage(Context context, String recipient, String messageContent, String recepitId,int chatStatus) {
		// Any failure is printed and swallowed, so callers get no sign that the insert did not
		// happen.
		try {
			IMEvent imEvent = new IMEvent();
			imEvent.setChatContent(messageContent);
			imEvent.setIsIncoming(false);
			imEvent.setRemotePartyNumber(recipient);
			imEvent.setChatType(1);
			imEvent.setIsSeen(true);
			imEvent.setReceiptId(recepitId);
			imEvent.setDateTime(System.currentTimeMillis());
			imEvent.setChatStatus(chatStatus);
			addChatInDB(context, imEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void addChatInDB(Context context, IMEvent event) {
		 
		try {
			 // Initialize database class
			DatabaseHandler dbHandle = new DatabaseHandler(context);
			dbHandle.insertSMS(event);
			int count = dbHandle.getMessageCount();
			Log.i(TAG, "Get message count from database " + count);
			dbHandle.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

}
