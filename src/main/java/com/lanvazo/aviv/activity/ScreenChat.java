/*
 * Shows one row per remote party that has chat history, reloaded from DatabaseHandler every time
 * the screen resumes. LoadIMHistories reads all chats off the UI thread behind a cancelable
 * progress dialog, keeps the first event for each distinct number and hands that list to the
 * static IMHistoryAdapter. The click handlers read rows by position from
 * IMHistoryAdapter.imAllChatEvents. Tapping a row opens ComposeChat for that number and closes
 * this screen; a long press offers deletion of that party's whole chat and then reloads. The
 * adapter, list view and the instance itself sit in static fields shared with the async task.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.IMHistoryAdapter;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.DatabaseHandler;
import com.lanvazo.aviv.utils.IMEvent;
import com.lanvazo.aviv.utils.IMUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class ScreenChat extends Activity {

	private TextView tvChatInfo;
	public static IMHistoryAdapter historyAdapter;
	public static ListView lvChatList;
	private static final String TAG = ScreenChat.class.getCanonicalName();
	/**
	 * Set in onInitialize so the async task can post back to the live instance.
	 */
	public static ScreenChat m_screenChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_chat);
		onInitialize();
	}


	private void onInitialize() 
	{
		m_screenChat = this;
		AppController.getInstance().setGoogleTracker(TAG);
		try 
		{
			setActionBar();
			lvChatList = (ListView) findViewById(R.id.lv_chat_history);
			tvChatInfo = (TextView) findViewById(R.id.info_to_chat);
			// A failure anywhere in this setup is printed and leaves the later views and listeners
			// unset.
			lvChatList.setOnItemClickListener(onChatClickListener);
			historyAdapter = new IMHistoryAdapter(ScreenChat.this);
			lvChatList.setAdapter(historyAdapter);
			lvChatList.setOnItemLongClickListener(longListener);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads on every resume, so deletions or new messages show when returning here.
		loadHistories();
		
		// Clears the message notification once the chat list is on screen.
		VivaImService.clearMessageNotification();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private void setActionBar() {
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Opens the contacts screen with extras asking for its header and marking the request as
	 * coming from chat.
	 */
	private void openVivaBuddy() {
		try {
			Intent intent = new Intent();
			intent.setClass(this, JoyContacts.class);
			intent.putExtra("isShowHeader", true);
			intent.putExtra("isFromChat", true);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Method to create new chat
	 */
	private void navigateToComposeChat(String number)
	{
		try 
		{
			// A null or empty number shows the info_to_chat hint instead of opening a chat.
			if(number != null && !number.equals(""))
			{
				// This screen finishes before ComposeChat starts, so Back from the chat does not
				// return here.
				finish();
				Intent chatIntent = new Intent();
				chatIntent.setClass(this, ComposeChat.class);
				chatIntent.putExtra("remotePartyNumber", number);
				startActivity(chatIntent);
			}
			else
			{
				Toast.makeText(this, R.string.info_to_chat, Toast.LENGTH_LONG).show();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to show the new chat information only when there are no chats
	 */
	private void updateNewChatInfo()
	{
		try
		{
			// Reads the static adapter list; the hint appears only when it holds zero entries.
			if(IMHistoryAdapter.imAllChatEvents.size() == 0)
			{
				tvChatInfo.setVisibility(View.VISIBLE);
			}
			else
			{
				tvChatInfo.setVisibility(View.GONE);
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Click listener for list item
	 */
	private AdapterView.OnItemClickListener onChatClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,final int position, long id) 
		{
			try
			{
				// position indexes the static list the rows are read from; a null list does
				// nothing.
				if(IMHistoryAdapter.imAllChatEvents != null)
				{
					navigateToComposeChat(IMHistoryAdapter.imAllChatEvents.get(position).getRemotePartyNumber());
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};

	private AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final  int position, long id) {
			try {
				// There is a single option, so which is 0 for Delete.
				final CharSequence[] options = { "Delete" };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ScreenChat.this);
				builder.setTitle("Select a option");
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							try {

								DatabaseHandler db = new DatabaseHandler(
										ScreenChat.this);
								// Deletes every message for that party's number, then reloads so
								// the row disappears.
								db.deleteEntireChatByNum(IMHistoryAdapter.imAllChatEvents.get(position).getRemotePartyNumber());
								db.close();
								loadHistories();
							} catch (Exception e) {
								e.printStackTrace();
							}

							break;
							default:break;
						}

					}
				});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning true consumes the long press so onItemClick does not also fire.
			return true;
		}
	};

	/**
	 * Same de-duplication as LoadIMHistories.doInBackground, but it runs on the calling thread and
	 * writes straight into IMHistoryAdapter.imAllChatEvents after clearing it.
	 */
	private void loadAllHistoryEvents()
	{
		try
		{
			if(IMHistoryAdapter.imAllChatEvents != null)
				IMHistoryAdapter.imAllChatEvents.clear();

			ArrayList<IMEvent> chatEvents;
			ArrayList<IMEvent> imHistoryEvents = new ArrayList<IMEvent>();

			DatabaseHandler dbHandle = new DatabaseHandler(getApplicationContext());
			chatEvents = dbHandle.getAllChats();
			dbHandle.close();

			int i = 0;
			String remoteParty;
			ArrayList<String> totalRemoteParties = new ArrayList<String>();
			for(IMEvent event : chatEvents)
			{
				// The first event skips the duplicate check since the list is still empty; i is
				// bumped even when that number is empty, so later events always take the checked
				// branch. For numbers A, B, A in that order, the first two events are kept and the
				// third is skipped.
				if(i == 0)
				{
					i++;
					remoteParty = event.getRemotePartyNumber();

					if(!remoteParty.equals(""))
					{
						// Numbers are compared after IMUtils.getNumberOnly, not as stored.
						remoteParty = IMUtils.getNumberOnly(remoteParty);
						totalRemoteParties.add(remoteParty);
						
						IMHistoryAdapter.imAllChatEvents.add(event);
					}
				}
				else
				{
					remoteParty = event.getRemotePartyNumber();

					if(!remoteParty.equals(""))
					{
						remoteParty = IMUtils.getNumberOnly(remoteParty);
						
						if(!containsEqualsIgnoreCase(totalRemoteParties, remoteParty))
						{
							totalRemoteParties.add(remoteParty);
							Log.i(TAG, "Remote party shown in screen chat is : " + remoteParty);
							IMHistoryAdapter.imAllChatEvents.add(event);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan with case-insensitive comparison, so each check costs the count of parties seen
	 * so far; a null remoteParty throws, is caught, and gives false.
	 */
	private boolean containsEqualsIgnoreCase(ArrayList<String> totalRemoteParties, String remoteParty)
	{
		try
		{
			for(String str : totalRemoteParties)
			{
				if(remoteParty.equalsIgnoreCase(str))
				{
					return true;
				}
			}
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
		
	}

	private void loadHistories()
	{
		try
		{
			LoadIMHistories loadHistories = new LoadIMHistories();
			// From API 11 the task runs on THREAD_POOL_EXECUTOR so it is not queued behind other
			// AsyncTasks on the default serial executor; older versions use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadHistories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadHistories.execute();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private class LoadIMHistories extends AsyncTask<Void, Void, Void>
	{
		private Dialog dialog;
		/**
		 * Filled on the background thread and read only in onPostExecute, after doInBackground has
		 * returned.
		 */
		private ArrayList<IMEvent> imHistoryEvents = new ArrayList<IMEvent>();

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			try
			{
				dialog = new Dialog(ScreenChat.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.dialog);
				// Cancelable, so the user can close it while the history loads.
				dialog.setCancelable(true);
				dialog.show();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try
			{
				// If reading or filtering throws, the exception is caught and imHistoryEvents
				// keeps whatever was added so far.
				ArrayList<IMEvent> chatEvents = new ArrayList<IMEvent>();

				DatabaseHandler dbHandle = new DatabaseHandler(getApplicationContext());
				chatEvents = dbHandle.getAllChats();
				dbHandle.close();

				int i = 0;
				String remoteParty;
				ArrayList<String> totalRemoteParties = new ArrayList<String>();
				for(IMEvent event : chatEvents)
				{
					// Keeps the first event per distinct number in database order, by the same
					// rules as loadAllHistoryEvents.
					if(i == 0)
					{
						i++;
						remoteParty = event.getRemotePartyNumber();

						if(!remoteParty.equals(""))
						{
							remoteParty = IMUtils.getNumberOnly(remoteParty);
							totalRemoteParties.add(remoteParty);
							
							imHistoryEvents.add(event);
						}
					}
					else
					{
						remoteParty = event.getRemotePartyNumber();

						if(!remoteParty.equals(""))
						{
							remoteParty = IMUtils.getNumberOnly(remoteParty);
							
							if(!containsEqualsIgnoreCase(totalRemoteParties, remoteParty))
							{
								totalRemoteParties.add(remoteParty);
								Log.i(TAG, "Remote party shown in screen chat is : " + remoteParty);
								imHistoryEvents.add(event);
							}
						}
					}
				}
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				synchronized (this)
				{
					// onPostExecute already runs on the UI thread, so runOnUiThread runs this at
					// once. That is why setData finishes before updateNewChatInfo.
					m_screenChat.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if (imHistoryEvents != null)
							{
								historyAdapter.setData(imHistoryEvents);
								historyAdapter.notifyDataSetChanged();
							}
						}
					});
				}
				// The adapter doubles as the list's scroll listener.
				lvChatList.setOnScrollListener(historyAdapter);
				updateNewChatInfo();

				// The dialog may already be gone if the user cancelled it.
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(Exception ze)
			{
				ze.printStackTrace();
			}
		}
	}
}
