/*
 * Shows one chat conversation with a remote number and lets the user send messages, delete or copy
 * them, and start a voice call. onCreate sets the static composeChat reference, then initialize
 * reads the number from the launching intent into the static toAddress and starts a LoadMyChats
 * task, which refills the static list ChatAdapter.imEvents from the local database and attaches a
 * new ChatAdapter. A second task, GetLastActivity, asks VivaImService for the party's last
 * activity and posts it to the action bar label. Sending goes through VivaImService on a
 * background task, or is stored unsent when there is no network; calling goes through
 * ContactService, whose reply arrives in showResponse. Leaving the screen, by back or by any
 * pause, clears the shared list and toAddress and finishes the activity.
 */
package com.lanvazo.aviv.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.ChatAdapter;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.enumerator.BandWidthType;
import com.lanvazo.aviv.services.ChatService;
import com.lanvazo.aviv.services.ContactService;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.IMUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.json.JSONObject;

/**
 * Receives emoji grid taps and backspace from EmojiconsFragment and writes them into the message
 * field, and overrides showResponse, which receives the result of ContactService.makeCall because
 * makeCall passes this activity as the callback.
 */
public class ComposeChat extends BaseFragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener,EmojiconsFragment.OnEmojiconBackspaceClickedListener{
	
	/**
	 * Serves both as the log tag and as the analytics screen name in setGoogleTracker.
	 */
	private static final String TAG = ComposeChat.class.getCanonicalName();
	/**
	 * Request code for the gallery pick; onActivityResult acts only when it sees this value.
	 */
	private static final int LOAD_IMAGE_GALLERY = 101;
	/**
	 * Set in onCreate before any background task starts; the static setLastSeen needs it for
	 * runOnUiThread, so setLastSeen cannot run before the first onCreate.
	 */
	public static ComposeChat composeChat;
	private TextView tv_actionBarName;
	private ImageView imv_online = null;
	private ImageView bt_send;
	/**
	 * Static so that the static setLastSeen can write to it; it is assigned in setActionBar.
	 */
	private static TextView tvLastSeeen;
	/**
	 * Remote party number shared by the background tasks; set from the intent in initialize and
	 * set to null by clearChats. initialize calls substring(2) on it, so it must hold at least two
	 * characters there.
	 */
	public static String toAddress = "";
	private EmojiconEditText edt_messageContent;
	private FrameLayout rlEmoticons;
	public static ListView lv_chatEvents;
	public static ChatAdapter chatAdapter;
	private ImageView btShowEmoticons;
	private ImageView imv_profile_image;
	/**
	 * Kept by makeCall(String, String) so that showResponse, which arrives later, can hand the
	 * formatted address to makeCallUsingSip.
	 */
	private String callerUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_chat);		
		composeChat = this;
		
		// Runs before the last-seen task because that task reads toAddress and its result is
		// written to tvLastSeeen, both set up inside initialize.
		initialize();              
        
        GetLastActivity getLastActivity = new GetLastActivity();
        // From Honeycomb on, plain execute runs tasks one by one on a serial executor; the thread
        // pool lets this lookup run alongside the history load started in initialize.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
        	getLastActivity.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
        }else{
        	getLastActivity.execute();
        }
	}
	
	/**
	 * Starts LoadMyChats on the default executor; the catch covers only starting the task, not its
	 * background work.
	 */
	private void loadHistory() {
		try{
			LoadMyChats loadChats=new LoadMyChats();
			loadChats.execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*To add google tracking list in google analytics*/
	private void setGoogleTracker() {
		try{
			// Get tracker.
			Tracker t = ((AppController) ComposeChat.this.getApplication()).getTracker(AppController.TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName(TAG);
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/*To send start status for google analytics*/
	@Override
	protected void onStart() {
		super.onStart();
		try{
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*To send stop status for google analytics*/
	@Override
	protected void onStop() {
		super.onStop();
		try{
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills ChatAdapter.imEvents from the database off the UI thread, then on the UI thread builds
	 * a fresh ChatAdapter and puts it on the list view, so the adapter is created only after the
	 * list has been refilled.
	 */
	private class LoadMyChats extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			loadImEvents();
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				chatAdapter = new ChatAdapter(ComposeChat.this);      
		        lv_chatEvents.setAdapter(chatAdapter);
			}catch (Exception e) {
				e.printStackTrace();
			}
		};
		
	}	
   
    
	/**
	 * Runs the network lookup in fetchLastSeen off the UI thread and hands its text to
	 * setLastSeen; a null result leaves the label unchanged.
	 */
	private class GetLastActivity extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
            return fetchLastSeen();		        
		}			
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setLastSeen(result);
		}
	}
	
	/**
	 * Turns the elapsed seconds from VivaImService into label text. 0 yields the online status
	 * string, -1 yields null, and any other value is subtracted from the current time: 90 seconds
	 * gives now minus 90000 ms, formatted by IMUtils.getDateTime. Any exception also yields null.
	 */
	private String fetchLastSeen() {
		try {
			String userId = IMUtils.getXmppUserID(toAddress);
			VivaImService.createEntry(toAddress, userId);
			long getElapsedSec = VivaImService.getLastActivity(userId);
			long DateMil;
			if (getElapsedSec == 0) {
				return getResources().getString(R.string.online_status);
			} else if (getElapsedSec != -1) {
				DateMil = (System.currentTimeMillis() - getElapsedSec * 1000);
				if (DateMil > 1) {
					return IMUtils.getDateTime(DateMil);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Public and static so other classes can push a status from any thread; the text is posted to
	 * the UI thread, and null is ignored so the previous label stays.
	 */
	public static void setLastSeen(final String lastSeen) {
		if (lastSeen != null) {
			composeChat.runOnUiThread(new Runnable() {
				public void run() {
					tvLastSeeen.setText(lastSeen);
				}
			});
	
		}
	}
	
	
	private void openChatTabs() {
		Intent chat_page = new Intent(this,ChatTabs.class);
		startActivity(chat_page);
	}

	/**
	 * Replaces the default title with a custom view holding the name, picture, online icon and
	 * last-seen label; the back icon does the same as onBackPressed, and the call icon calls
	 * toAddress.
	 */
	private void setActionBar() {
		try {
			ActionBar mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater mInflater = LayoutInflater.from(this);
			View mCustomActionBar = mInflater.inflate(R.layout.action_bar_compose_chat, null);
			tv_actionBarName = (TextView) mCustomActionBar.findViewById(R.id.tv_user_name);
			ImageView imv_back = (ImageView) mCustomActionBar.findViewById(R.id.chat_back_icon);
			imv_online = (ImageView) mCustomActionBar.findViewById(R.id.imv_online_icon);
			imv_profile_image=(ImageView)mCustomActionBar.findViewById(R.id.imv_profile_image);
			tvLastSeeen = (TextView) mCustomActionBar.findViewById(R.id.tv_user_last_seen);
			imv_back.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// The shared list and toAddress are cleared before the chat list screen opens
					// and this activity ends.
					clearChats();
					openChatTabs();
					finish();
				}
			});
			mCustomActionBar.findViewById(R.id.chat_call_icon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					makeCall(toAddress);
				}
			});
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mCustomActionBar);
			mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_n)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
			
	/**
	 * Turns the number into a SIP address with CommonUtils, then hands both to the two-argument
	 * overload, which asks the server before any call screen is shown.
	 */
	private void makeCall(String number) {
		try{
        	String call_domain_str = CommonUtils.getFormattedSipAddress(number);
			makeCall(call_domain_str,number);
		}catch(Exception e){			
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses the call screen by GlobalVariable.CURRENT_SIP_STACK. When it equals 1, OutgoingCall
	 * opens only if a VivaDService instance exists and makeVoiceCall returns true; otherwise
	 * OutgoingCallScreen opens with sipUri. pictureUrl must not be null because equals is called
	 * on it; an empty string leaves out the picture extra.
	 */
	private void makeCallUsingSip(String sipVivaDNumber,String sipUri,String pictureUrl) {
		try{  			
        	
        	if(GlobalVariable.CURRENT_SIP_STACK == 1) {	        	
        		if(VivaDService.m_vivaDService != null) {
        			if(VivaDService.m_vivaDService.makeVoiceCall(sipVivaDNumber)) {
        				Intent i = new Intent();
        				i.setClass(ComposeChat.this, OutgoingCall.class);
        				
        				if(!pictureUrl.equals("")){
        					i.putExtra("user_image", pictureUrl);    
        				}        				
        				startActivity(i);
        			}
        		}
	        } else {
	        	Intent next_activity = new Intent(this,OutgoingCallScreen.class);
				next_activity.putExtra("Mobile_Number", sipUri);
				
				if(!pictureUrl.equals("")){
					next_activity.putExtra("user_image", pictureUrl);    
				}    
				
				startActivity(next_activity);
	        }
		}catch(Exception e){			
			e.printStackTrace();
		}
	}        	
	
	/**
	 * Stores the number globally and the SIP address in callerUri, then asks ContactService to
	 * place the call with the first bandwidth value in kbps. A number without a leading plus gets
	 * one, so "4412345" becomes "+4412345". If the bandwidth text does not parse, the exception is
	 * caught and no request is sent.
	 */
	private void makeCall(String callerUri,String number) {
		try{
			String[] bandwidth = CommonUtils.getBandwidth();	
			GlobalVariable.dialer_phone_number = number;
			this.callerUri = callerUri;
			Double bw = Double.parseDouble(bandwidth[0]);
			ContactService cs = new ContactService();
			cs.makeCall(this, number.startsWith("+") ? number : "+"+number, bw, BandWidthType.KBPS,this);
		}catch(Exception e){			
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows errorMsg in a title-less dialog that closes on its OK button or by cancelling.
	 */
	private void showAlertPopUp(String errorMsg) {		
		try{			
			final Dialog infoDialog = new Dialog(ComposeChat.this);
			infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infoDialog.setContentView(R.layout.info_popup);
			
			TextView tv_info = (TextView) infoDialog.findViewById(R.id.tv_info);
			Button bt_ok = (Button) infoDialog.findViewById(R.id.bt_ok);
						
			tv_info.setText(errorMsg);;
			infoDialog.setCancelable(true);
			
			bt_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					infoDialog.dismiss();					
				}
			});
			
			infoDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as the action bar back icon: clear shared state, open the chat list, finish.
	 */
	@Override
	public void onBackPressed() {
		clearChats();
		openChatTabs();
		finish();
	}
	
	/**
	 * Every pause, including one caused by starting the gallery or a call screen from here, clears
	 * the shared chat state and finishes this activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();	
		try{
			clearChats();
			finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	private void showSoftKeyboard() {		
		edt_messageContent.setCursorVisible(true);
		edt_messageContent.setFocusableInTouchMode(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edt_messageContent, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void hideSoftKeyboard() {		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edt_messageContent.getWindowToken(), 0);
	}
	
	/**
	 * replace, not add, so a second call swaps the emoji fragment instead of stacking one; the
	 * flag is passed to the library as its useSystemDefault setting.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault))
				.commit();
	}
	
	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(edt_messageContent);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(edt_messageContent, emojicon);
	}

	/**
	 * Serializes the response content with Gson and parses it again with org.json; the call fields
	 * must sit under a nameValuePairs entry, whose text is parsed once more. With status true the
	 * call goes ahead, with a picture only when isProfilePicUploaded is the string "true". With
	 * status false only the code "1702" still calls, without a picture; any other code shows the
	 * server's response text. A missing key throws, which ends in the server error toast.
	 */
	@Override
	public void showResponse(RestSingleResponseDto response) {
		try{
			boolean status=response.getStatus();
			String jsonResponse = new Gson().toJson(response.getContent());
			Log.i(TAG,"Get content from make call in compose chat : "+jsonResponse);
			JSONObject contentJson=new JSONObject(jsonResponse);
			String nameValuePairs=contentJson.getString("nameValuePairs");
			JSONObject callInfo=new JSONObject(nameValuePairs);
			if(status)
			{   
				String callReceivedBy=callInfo.getString("callReceivedBy");
				String isProfilePicUploaded=callInfo.getString("isProfilePicUploaded");
				String profileImage="";
				if(isProfilePicUploaded.equals("true"))
				{
					profileImage=callInfo.getString("originalimagelocation");
				}
				makeCallUsingSip(callReceivedBy, callerUri, profileImage);
			}           	
			else
			{   
				String callReceivedBy=callInfo.getString("callReceivedBy");
				String errorCode=callInfo.getString("code");
				String msg=callInfo.getString("response");
				if(errorCode.equals("1702"))
				{
					String profileImage="";
					makeCallUsingSip(callReceivedBy, callerUri, profileImage);
				}
				else
				{
					showAlertPopUp(msg);
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			showServiceUnavailable();
		}
	}   
	
	private void showServiceUnavailable()
	{    
		String msg=getResources().getString(R.string.server_error);
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Opens the image picker; the chosen image comes back in onActivityResult under
	 * LOAD_IMAGE_GALLERY.
	 */
	private void openGallery() {
		try{
		  	Intent pickImageIntent = new Intent(android.content.Intent.ACTION_PICK,
	                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        
	        startActivityForResult(pickImageIntent, LOAD_IMAGE_GALLERY);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
			
	private void openScreenChat() {
		try{
			Intent intent=new Intent();
			intent.setClass(ComposeChat.this, ScreenChat.class);
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * setActionBar must run first, since tv_actionBarName and imv_profile_image used below are
	 * found there. If toAddress has fewer than two characters, substring throws and the catch
	 * skips the rest, so no history loads and no emoji fragment is added.
	 */
	private void initialize() {
		try{
			setActionBar();
			edt_messageContent = (EmojiconEditText)findViewById(R.id.edt_chat_content);
			bt_send = (ImageView)findViewById(R.id.bt_send);
	        lv_chatEvents = (ListView)findViewById(R.id.lv_chat_messages);
	        btShowEmoticons = (ImageView)findViewById(R.id.bt_emoticons);
	        rlEmoticons = (FrameLayout)findViewById(R.id.emojicons);
	        
	        btShowEmoticons.setOnClickListener(emoticonListener);
	        lv_chatEvents.setOnItemLongClickListener(longListener);
	        bt_send.setOnClickListener(onSendClick);
	        edt_messageContent.setOnClickListener(edtMessageListener);
	        
	        setGoogleTracker();	        
	        
	        Bundle extras = getIntent().getExtras();
	        if(extras!=null) {
	        	if(getIntent().hasExtra("remotePartyNumber")){
	        		toAddress = extras.getString("remotePartyNumber");
	        		ContactService cs=new ContactService();
	        		cs.setProfilePic(toAddress, imv_profile_image);
	        	}
	        }   
	               	    
	    	DatabaseHandler db = new DatabaseHandler(this);
	    	// The first two characters of the number are dropped before the name lookup, so
	    	// "ab123" is looked up as "123".
	    	String contactName = db.getNameFromJoyDb(toAddress.substring(2));
	    	db.close();
	    	// The shown name is limited to 15 characters by CommonUtils.showStringWithLimits.
	    	tv_actionBarName.setText(CommonUtils.showStringWithLimits(contactName,15));
	    	
	    	LoadMyChats loadChats = new LoadMyChats();
	    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
	    		loadChats.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }else{
	        	loadChats.execute();
	        }
	    	
	    	setEmojiconFragment(false);
	        
	        // Pending message notifications are cleared, in memory and on screen, once a
	        // conversation is open.
	        VivaImService.clearIMNotifFromMemory();
	        VivaImService.clearMessageNotification();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Toggles between the emoji panel and the soft keyboard; the button icon switches to show what
	 * the next tap will bring back.
	 */
	private View.OnClickListener emoticonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if (rlEmoticons.getVisibility() == View.GONE) {
				hideSoftKeyboard();
				rlEmoticons.setVisibility(View.VISIBLE);
				setKeypadBG();
			} else {
				rlEmoticons.setVisibility(View.GONE);
				showSoftKeyboard();
				setEmoticonsBG();
			}
		}
	};	
	
	private void setKeypadBG() {
		if (btShowEmoticons != null) {
			btShowEmoticons.setImageResource(R.drawable.icon_keyicon);
		}
	}
	
	private void setEmoticonsBG() {
		if (btShowEmoticons != null) {
			btShowEmoticons.setImageResource(R.drawable.icon_emotic);
		}
	}
	
	/**
	 * Reads the file path of the picked image from the media store DATA column; the path is only
	 * logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOAD_IMAGE_GALLERY && resultCode == RESULT_OK && null != data) {
					
			Uri selectedImage = data.getData();
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};

	        Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
	        cursor.moveToFirst();

	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        String picturePath = cursor.getString(columnIndex);
	        cursor.close();
			
			Log.i(TAG, "File path for sending image : "+picturePath);				
		}
	}
	
	/**
	 * Offers delete (index 0) and copy (index 1) for the pressed row; position is final so the
	 * dialog callback can use it. Returning true consumes the long press.
	 */
	private AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				try{	
					
					String deleteMsg = getResources().getString(R.string.lb_delete);
					String lbCopy = getResources().getString(R.string.lb_copy);					
					final CharSequence[] options = { deleteMsg, lbCopy };
	
					String selectOption = getResources().getString(R.string.lb_select_option);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ComposeChat.this);
					builder.setTitle(selectOption);
					builder.setItems(options, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							switch(which)
							{
								case 0:
									try{
										// Deletion runs off the UI thread and reloads the list
										// when done.
										DeleteSelectedChat deleteChat = new DeleteSelectedChat();
										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
											deleteChat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,position);	
							        	}else{
							        		deleteChat.execute(position);
							        	}										
					            	} catch(Exception e){
					            	e.printStackTrace();
					            		}
					            	break;						            	
								case 1:
									try{
										ClipboardManager cManager;
						            	cManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						            	// Copies the text of the pressed row from
						            	// ChatAdapter.imEvents with the old android.text
						            	// ClipboardManager.
						            	cManager.setText(ChatAdapter.imEvents.get(position).getChatContent());					
					            	} catch(Exception e){
					            		e.printStackTrace();
					            		}
					            	break;						            	
					            default:
					            	break;
							}						
						}
					});
					
					builder.show();
				}catch(Exception ex){
					ex.printStackTrace();
				}	           	
				return true;	
		}
	};
	
	/**
	 * Checks for a non-empty trimmed message and a non-empty toAddress, showing a toast for
	 * whichever is missing. Without a network the message is saved for later and the field is
	 * cleared; its id joins the current milliseconds and the address, so 1700000000000 and "123"
	 * give "1700000000000123".
	 */
	private View.OnClickListener onSendClick  = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Log.i(TAG, "Send message button clicked");
			String messageContent = getMessage();
			if(messageContent != null && !messageContent.equals("")){
				if(toAddress != null && !toAddress.equals("")){
					if(CommonUtils.isNetworkAvailable(ComposeChat.this)){
						sendMessage();	
					}else{
						// No network: store the message to be sent later
						ChatService chatService = new ChatService();
						chatService.saveUnsendMessage(ComposeChat.this,ComposeChat.this.getMessage(), ComposeChat.toAddress, 1, System.currentTimeMillis()+"" 
								+ ComposeChat.toAddress);						
						 clearMessageInEditText();
					}
				}else{
					Toast.makeText(ComposeChat.this, R.string.info_to_chat, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ComposeChat.this, R.string.info_to_type_message, Toast.LENGTH_SHORT).show();
			}						
		}
	};
	
	/**
	 * Tapping the text field hides the emoji panel if it is showing and restores the emoji icon.
	 */
	private View.OnClickListener edtMessageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) { 
			if(rlEmoticons != null){
				if(rlEmoticons.getVisibility() == View.VISIBLE){
					rlEmoticons.setVisibility(View.GONE);
					setEmoticonsBG();
				}				
			}
		}
	};

	/**
	 * Repeats the message and address checks, so it can be called on its own. If the XMPP
	 * connection is missing or disconnected, a login task starts, but the send task starts right
	 * after without waiting for it.
	 */
	private void sendMessage() {
		try{
			Log.i(TAG, "On send message flow...");
			String messageContent = getMessage();
			if(messageContent != null && !messageContent.equals("")){
				if(toAddress != null && !toAddress.equals("")){
					if(VivaImService.mXmppConnection == null || !VivaImService.mXmppConnection.isConnected()){						
						Log.i(TAG, "mXmppConnection is need to login...");
						VivaImService.LoginInXmpp loginWithXmpp = new VivaImService.LoginInXmpp();
						loginWithXmpp.execute();
					}
					
					Log.i(TAG, "send message through mXmppConnection...");
					SendMessage sendIm=new SendMessage();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						sendIm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,toAddress,messageContent);	
		        	}else{
		        		sendIm.execute(toAddress,messageContent);
		        	}										
								
					Log.i(TAG, "send message through mXmppConnection using async task called...");
				}else{
					Toast.makeText(ComposeChat.this, R.string.info_to_chat, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ComposeChat.this, R.string.info_to_type_message,  Toast.LENGTH_SHORT).show();
			}	
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns the trimmed field text, or null if reading it throws; callers treat null like an
	 * empty message.
	 */
	private String getMessage() {
		try {
			return edt_messageContent.getText().toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void clearMessageInEditText() {
		try{
			edt_messageContent.setText("");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * onPreExecute runs on the UI thread before the background send, so the field is cleared at
	 * once. Parameters are the address first and the message second; a failed send is only
	 * printed, and the text stays cleared.
	 */
	private class SendMessage extends AsyncTask<String, Void, String[]> {		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "send message preExecute called...");
			clearMessageInEditText();
		}
		
		@Override
		protected String[] doInBackground(String...params) {
			try{
				String toAddress = params[0];				
				String messageContent = params[1];		
				VivaImService.sendMessage(toAddress, messageContent, true, null);
			}catch(Exception e){
				e.printStackTrace();
			}
            return null;		        
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}
	
	private class DeleteSelectedChat extends AsyncTask<Integer, Void, Void> {		

		@Override
		protected Void doInBackground(Integer... pos) {
			// The list is read again from the database before deleting, so the position is
			// resolved against the stored order at that moment rather than the adapter's copy.
			com.lanvazo.aviv.utils.DatabaseHandler dbHandle = new com.lanvazo.aviv.utils.DatabaseHandler(ComposeChat.this);
        	ChatAdapter.imEvents = dbHandle.getChatsByNumber(toAddress);        	
			dbHandle.deleteChatById(ChatAdapter.imEvents.get(pos[0]).getId());
			dbHandle.close();
			return null;			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// After the delete, a new LoadMyChats refills the list and replaces the adapter so the
			// row disappears.
			LoadMyChats loadChats = new LoadMyChats();
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				loadChats.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
        	}else{
        		loadChats.execute();
        	}
		}		
	}
	
	/**
	 * Replaces ChatAdapter.imEvents with the stored chats for toAddress; an empty address leaves
	 * the list as it was.
	 */
	private void loadImEvents() {
		try{
			if(!toAddress.equals("")){				
				com.lanvazo.aviv.utils.DatabaseHandler dbHandle = new com.lanvazo.aviv.utils.DatabaseHandler(ComposeChat.this);
	        	ChatAdapter.imEvents = dbHandle.getChatsByNumber(toAddress);
	        	dbHandle.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the shared list, refreshes the adapter and sets toAddress to null. If chatAdapter is
	 * still null, the exception is caught after the list is emptied, and toAddress is left as it
	 * was.
	 */
	private void clearChats() {		
		try{
			ChatAdapter.imEvents.clear();
			chatAdapter.notifyDataSetChanged();
			toAddress = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
