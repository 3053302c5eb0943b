/*
 * Keeps outgoing chat messages in step between the database, the static message list behind
 * ChatAdapter and the open ComposeChat screen. Stored undelivered messages are handed back to
 * VivaImService for sending. Status updates are written to the database before the open
 * conversation is redrawn. New outgoing messages go into the shown list and then the database.
 * Each method opens its own DatabaseHandler and closes it in a finally block.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.util.Log;

import com.lanvazo.aviv.activity.ComposeChat;
import com.lanvazo.aviv.adapter.ChatAdapter;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.DatabaseHandler;
import com.lanvazo.aviv.utils.IMEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatService {
	
	private static final String TAG = ChatService.class.getCanonicalName();
	
	/**
	 *	This method is used to get all un-send messages data from database
	 *	and send them again. 
	 * */
	public void sendUndeliveredMessages(){
		DatabaseHandler db = new DatabaseHandler(AppController.getContext());
		try {
			ArrayList<IMEvent> undeliveredChats = db.getUndeliveredMessages();
			// There is no catch here, so a database or send failure ends the loop and propagates
			// to the caller after the finally block has closed the handler.
			for (Iterator<IMEvent> iterator = undeliveredChats.iterator(); iterator.hasNext();) {
				IMEvent imEvent = iterator.next();
				
				String remotePartyNumber = imEvent.getRemotePartyNumber();
				String chatContent = imEvent.getChatContent();
				String oldReceiptId = imEvent.getReceiptId();
				Log.i(TAG, "GET Remote party number : "+remotePartyNumber);
				Log.i(TAG, "GET Chat content message : "+chatContent);
				Log.i(TAG, "GET Chat message recepit ID : "+oldReceiptId);
				Log.i(TAG, "GET Chat status : "+ imEvent.getChatStatus());
				// The stored receipt id is passed back instead of generating one here.
				VivaImService.sendMessage(remotePartyNumber, chatContent, false, oldReceiptId);
			}
		}  finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	
	/**
	 * Update Chat status to database and refresh the open chat list
	 * */
	public void updateChatStatus(String receiptId, int chatStatus){
		DatabaseHandler db = new DatabaseHandler(AppController.getContext());
		try {
			
			db.updateChatStatus(receiptId, chatStatus);
			// A non-null toAddress is taken to mean a conversation is open, and only then is its
			// list reloaded.
			if(ComposeChat.toAddress != null){
				ChatAdapter.updateListView(ComposeChat.toAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	
	/**
	 *	Save the unsend messages to the IMEvent and update list view 
	 * */
	public void saveUnsendMessage(Context context,String content,String remoteMobileNumber, int chatType,String receiptId) {
		// The database insert at the end runs on the calling thread, so it may finish before the
		// posted UI update has run.
		IMEvent imEvent = new IMEvent();
		imEvent.setChatContent(content);
		imEvent.setIsIncoming(false);
		imEvent.setRemotePartyNumber(remoteMobileNumber);
		imEvent.setChatType(chatType);
		imEvent.setIsSeen(true);
		imEvent.setReceiptId(receiptId);
		imEvent.setDateTime(System.currentTimeMillis());
		imEvent.setChatStatus(4); 

		// When the static list is null, the in-memory step is skipped and the event is only stored
		// in the database.
		if (ChatAdapter.imEvents != null) {
			if (ComposeChat.composeChat != null) {
				// The shown list, the adapter and the ListView change on the UI thread, and this
				// method may be called from another thread.
				ComposeChat.composeChat.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ChatAdapter.imEvents.add(imEvent);
						ComposeChat.chatAdapter.setData(ChatAdapter.imEvents);
						ComposeChat.chatAdapter.notifyDataSetChanged();
						ComposeChat.lv_chatEvents.invalidateViews();
					}
				});

			} else {
				// With no ComposeChat instance there is no view to refresh, so the event is only
				// appended to the list.
				ChatAdapter.imEvents.add(imEvent);
			}
		}

		// insert chat into database
		addChatInDB(context, imEvent);
		
	}
	
	private void addChatInDB(Context context, IMEvent event) {
		DatabaseHandler dbHandle = new DatabaseHandler(context);
		try {
			dbHandle.insertSMS(event);
			// The count is read only for the log line.
			int count = dbHandle.getMessageCount();
			Log.i(TAG, "Get message count from database " + count);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHandle != null) {

				dbHandle.close();
			}
		}

	}
}
