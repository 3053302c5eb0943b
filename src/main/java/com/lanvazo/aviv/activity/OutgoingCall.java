/*
 * Drives the in-call screen for one SIP audio session, used for both dialed and received calls
 * according to the isIncoming extra. init wires the buttons, starts a Callhistory entry, looks up
 * the name to show and starts the caller image download; when the active stack is 1 it also
 * attaches to VivaDService.currentAvSession and listens for invite events. handleSipEvent turns
 * each state change into status text, ring tone changes and timer start or stop, and closes the
 * screen when the call ends. onDestroy releases the session and receivers and stores the history
 * row. Public static setters update the status, signal and network type views of the current
 * screen without needing the instance.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.receiver.NetworkStrengthBroadcastReceiver;
import com.lanvazo.aviv.services.ICallOptions;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.JoyChatAudioManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.net.URL;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;

/**
 * 
 * Description - Activity to represent Outgoing Call
 */
public class OutgoingCall extends Activity implements ICallOptions {

	private final NgnEngine mEngine = NgnEngine.getInstance();
	private static final String TAG = OutgoingCall.class.getCanonicalName();

	/**
	 * Set in init and cleared in onDestroy only while it still points at this instance, so
	 * destroying an older screen does not wipe a newer screen's reference.
	 */
	public static OutgoingCall outGoingCall;

	// GUI
	private Button muteBtn, holdBtn, endBtn, speakerBtn;
	private ImageView imvCallerImage;
	/**
	 * These views are static so the static setters can reach them; they belong to whichever screen
	 * ran init last.
	 */
	private static TextView callStatus;
	private static TextView dialerName;
	private static ImageView networkCandle;
	/**
	 * Reset to false in onDestroy, so a later screen started without the extra records a dialed
	 * call.
	 */
	private static boolean isIncoming = false;
    private static Callhistory callHistory;
	
	//Timer
	private static Chronometer chmCallTimer;
   private static TextView tvSetNetworkType;

	// Fenvavia specific
	private BroadcastReceiver mSipBroadCastRecv;
	private NgnAVSession mSession;

	// Dispatches the call option buttons
	private View.OnClickListener callOptionsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button17:
				endCall();
				break;
			case R.id.tab1:
				muteCall();
				break;
			case R.id.tab5:
				holdCall();
				break;
			case R.id.tab4:
				speakerCall();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_description);

		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// When the screen comes back, the status is refreshed from the session, and the screen
		// closes if the call has already ended.
		if (GlobalVariable.CURRENT_SIP_STACK == 1 && mSession != null) {
			final InviteState callState = mSession.getState();
			callStatus.setText(getStateDesc(callState));
			if (callState == InviteState.TERMINATING || callState == InviteState.TERMINATED) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		try {
			if (GlobalVariable.CURRENT_SIP_STACK == 1) {
				if (mSipBroadCastRecv != null) {
					unregisterReceiver(mSipBroadCastRecv);
					mSipBroadCastRecv = null;
				}

				// Undoes the incRef and setContext done in loadFenvaviaSession.
				if (mSession != null) {
					mSession.setContext(null);
					mSession.decRef();
				}
			}
			
			isIncoming = false; 
			if (outGoingCall == this) {
				outGoingCall = null;
			}
			// The history row is saved here, with the duration taken from the chronometer's
			// displayed text. Any exception in this block skips the remaining steps, but
			// super.onDestroy still runs.
			DatabaseHandler db = new DatabaseHandler(this);
			callHistory.setDuration(chmCallTimer.getText().toString());
			db.AddCallHistory(callHistory);
			db.close();
			unregisterReceiver(NetworkStrengthBroadcastReceiver.SignalStrengthReceiver);
			JoyChatAudioManager.stopMusic();

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void init() {

		try {
			outGoingCall = this;

			muteBtn = (Button) findViewById(R.id.tab1);
			holdBtn = (Button) findViewById(R.id.tab5);
			speakerBtn = (Button) findViewById(R.id.tab4);
			endBtn = (Button) findViewById(R.id.button17);

			callStatus = (TextView) findViewById(R.id.textView26);
			dialerName = (TextView) findViewById(R.id.textView1);
			networkCandle = (ImageView) findViewById(R.id.candle);

			imvCallerImage = (ImageView) findViewById(R.id.imageView1);
			chmCallTimer = (Chronometer) findViewById(R.id.chm_call_timer);
			tvSetNetworkType = (TextView) findViewById(R.id.tv_networkType);

			muteBtn.setOnClickListener(callOptionsListener);
			holdBtn.setOnClickListener(callOptionsListener);
			endBtn.setOnClickListener(callOptionsListener);
			speakerBtn.setOnClickListener(callOptionsListener);

			AppController.getInstance().setGoogleTracker(TAG);

              try {
            	  String imageLocation = "";
            	  
                  Bundle extras = getIntent().getExtras();
                  
                  if (extras != null) {
                  	
                  	// Each extra is read only when present, so a missing one leaves isIncoming at
                  	// its previous static value and the image location as "".
                  	if(getIntent().hasExtra("isIncoming")) {
                  	
                  		isIncoming = extras.getBoolean("isIncoming");
                  	} 
                  	
                  	if(getIntent().hasExtra("user_image")) {
                  	  
                      imageLocation =  extras.getString("user_image");
                      
                  	}
                  	
                  }
                  
                  
           
                registerNetworkReceiver();
            	
            	DatabaseHandler db = new DatabaseHandler(this);
            	
            	
            	callHistory = new Callhistory();
                callHistory.setDuration("00:00");
                callHistory.setStarttime(CommonUtils.getCurrentDateTime());
                
                // The call type is fixed at creation from isIncoming and is not changed by later
                // session events.
                if(isIncoming) {
                	callHistory.setCalltype(Callhistory.RECEIVED_CALL);
                } else {
                    callHistory.setCalltype(Callhistory.DIALED_CALL);
                }
                
                 
                String onlyNumber = CommonUtils.getContactNumberOnly(GlobalVariable.dialer_phone_number);
                
                // The first two characters of the digits-only number are dropped before the
                // database lookup; a result shorter than two characters throws and skips the rest
                // of this block, including setting the remote number on the history entry.
                String number =   onlyNumber.substring(2);
                         
                            
                setProfilePic(imageLocation);
                
                String name =   CommonUtils.showStringWithLimits(db.getNameFromJoyDb(number),15);
                
                
                // When the lookup returns the number itself, the full digits-only number is shown
                // instead; otherwise the name is cut to 15 characters by showStringWithLimits.
                if(name.equals(number)) {
                	dialerName.setText(onlyNumber);
                } else {
                	dialerName.setText(name);
                }
                
                 Log.d(TAG,"name_check : "+ number+ " name : "+dialerName.getText().toString());
             
                
                db.close();
            	
            	callHistory.setRemotePartyNumber(onlyNumber);
                
            } catch (Exception e) {
              e.printStackTrace();
            }

			// Session wiring happens only for stack 1; otherwise mSession stays null and every
			// call option does nothing.
			if (GlobalVariable.CURRENT_SIP_STACK == 1) {
				loadFenvaviaSession();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

 
	@Override
	 protected void onStart() {
	        super.onStart();
	        GoogleAnalytics.getInstance(this).reportActivityStart(this);

	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }

	    private void setProfilePic(String imageLoc) {
	    	
			DownlaodImage downlaodImage  =  new DownlaodImage();
			// From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool
			// executor is chosen explicitly to let the download run in parallel.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downlaodImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imageLoc});
			} else {
				downlaodImage.execute(imageLoc);
			}
	    	 
	    }
	    
	

	/***********************************/
	/*
	 * Load Fenvavia Specific
	 */

	private void loadFenvaviaSession() {
		try {
				// The reference count is raised and this activity set as the session's context;
				// onDestroy undoes both. A null session closes the screen at once.
				mSession = VivaDService.currentAvSession;
				if (mSession == null) {
					Log.e(TAG, "Null session");
					finish();
				} else {
					mSession.incRef();
					mSession.setContext(this);
					mSipBroadCastRecv = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							handleSipEvent(intent);
						}
					};

					// Registers
					final IntentFilter intentFilter = new IntentFilter();
					// Only invite events are received; handleSipEvent still checks the action.
					intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);

					registerReceiver(mSipBroadCastRecv, intentFilter);
				}
		} catch (Exception e1) {e1.printStackTrace();}
	}

	private String getStateDesc(InviteState state) {
		String s;
		switch (state) {
		case INCOMING: 
			s = "Incoming";
			break;
		case INPROGRESS: 
			s = "Dialling";
			break;
		case REMOTE_RINGING: 
			s = "Ringing";
			break;
		case EARLY_MEDIA: 
			s = "Connecting";
			break;
		case INCALL: 
			s = "On Call";
			break;
		case TERMINATING: 
			s = "Terminating";
			break;
		case TERMINATED:
			s =  "terminated";
			break;
		default:
			s = "Unknown";
			break;
		}
		return s;
	}

	private void handleSipEvent(Intent intent) {
		if (mSession == null) {
			Log.e(TAG, "Invalid session object");
			return;
		}

		final String action = intent.getAction();

		if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
			final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
			if (args == null) {
				Log.e(TAG, "Invalid event args");
				return;
			}

			// Events for other sessions are ignored. The state is read from the session itself,
			// not from the event args.
			if (args.getSessionId() == mSession.getId()) {
				final InviteState callState = mSession.getState();
				setCallStatus(getStateDesc(callState));
				
				switch (callState) {
					case INCOMING: {
						mEngine.getSoundService().startRingTone();
						break;
					}
					 case REMOTE_RINGING: {
						 mEngine.getSoundService().startRingBackTone();
						 break;
					 }
					
					 // The timer starts only on connect, both tones stop and the call goes to the
					 // earpiece, whatever the speaker state was.
					 case INCALL: {
						 startTimer();
						 mEngine.getSoundService().stopRingTone();
						 mEngine.getSoundService().stopRingBackTone();
						 mSession.setSpeakerphoneOn(false);
		
						 break;
					 }
					 // Both ending states share this branch: the timer stops so its text is the
					 // final duration, and the screen finishes, which triggers onDestroy.
					 case TERMINATING: 
					 case TERMINATED: {
						stopTimer();
						mEngine.getSoundService().stopRingTone();
						mEngine.getSoundService().stopRingBackTone();
						finish();
						break;
					}
					default : break;
				}
			}
		}
	}

	

	/***********************************/
	/*
	 * Sets call status for outgoing call
	 */

	public static void setCallStatus(String status) {
		// A call before any screen has run init leaves callStatus null; the exception is only
		// logged.
		try {
			Log.i(TAG, "Call status for outgoing call : " + status);
			callStatus.setText(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * CallOptions
	 */
	
	@Override
	public void holdCall() {
		// The hold and mute toggles need a connected session and show a toast otherwise; speaker
		// below has no such check.
		if (GlobalVariable.CURRENT_SIP_STACK == 1 && mSession != null) {
			if (!mSession.isConnected()) {
				String message = getResources().getString(R.string.not_allowed);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				return;
			}
			// Toggles from the session's own hold state, and the button image follows the state
			// just requested.
			if (mSession.isLocalHeld()) {
				mSession.resumeCall();
				holdBtn.setBackgroundResource(R.drawable.hold_home);
			} else {
				mSession.holdCall();
				holdBtn.setBackgroundResource(R.drawable.hold_home_hover);
			}
		}
	}

	@Override
	public void muteCall() {
		try {
			if (GlobalVariable.CURRENT_SIP_STACK == 1 && mSession != null) {
				if (!mSession.isConnected()) {
					String message = getResources().getString(R.string.not_allowed);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					return;
				}
				// The mute state is read from the session each time, so the button image stays in
				// step even if mute was changed elsewhere.
				if (mSession.isMicrophoneMute()) {
					mSession.setMicrophoneMute(false);
					muteBtn.setBackgroundResource(R.drawable.mute_sel);
				} else {
					mSession.setMicrophoneMute(true);
					muteBtn.setBackgroundResource(R.drawable.mute_sel_hover);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void speakerCall() {
		try {
			if (GlobalVariable.CURRENT_SIP_STACK == 1 && mSession != null) {
				if (mSession.isSpeakerOn()) {
					mSession.setSpeakerphoneOn(false);
					speakerBtn.setBackgroundResource(R.drawable.speaker_home);
				} else {
					mSession.setSpeakerphoneOn(true);
					speakerBtn.setBackgroundResource(R.drawable.speaker_home_hover);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each state query returns false when there is no session.
	 */
	@Override
	public boolean isHold() {
		if (mSession != null) {
			return mSession.isLocalHeld();
		}

		return false;
	}

	@Override
	public boolean isSpeakerOn() {
		if (mSession != null) {
			return mSession.isSpeakerOn();
		}

		return false;
	}

	@Override
	public boolean isMute() {
		if (mSession != null) {
			return mSession.isMicrophoneMute();
		}

		return false;
	}

	@Override
	public void endCall() {
		try {
			if (GlobalVariable.CURRENT_SIP_STACK == 1 && mSession != null) {
				mSession.hangUpCall();
			}
	
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/*Handle call timer*/
	
	private static void startTimer() {
		try {
			// The base is set to the moment of connection, so the display counts from 00:00 then,
			// not from when the screen opened.
			chmCallTimer.setBase(SystemClock.elapsedRealtime());
			chmCallTimer.setVisibility(View.VISIBLE);
			chmCallTimer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void stopTimer() {
		try {
			chmCallTimer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/*Register network broadcast listener*/
	private void registerNetworkReceiver() {
		try {
			IntentFilter networkStrengthIntentFilter = new IntentFilter();
			networkStrengthIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			networkStrengthIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			registerReceiver(NetworkStrengthBroadcastReceiver.SignalStrengthReceiver, networkStrengthIntentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setNetworkStrength(int strength) {
		try {
			// Levels 1 to 4 show red, yellow, orange and green; any other value, including 0,
			// shows green.
			switch (strength) {
			case 1:
				networkCandle.setImageResource(R.drawable.tower_red);
				break;

			case 2:
				networkCandle.setImageResource(R.drawable.tower_yellow);
				break;
			case 3:
				networkCandle.setImageResource(R.drawable.tower_orange);
				break;
			case 4:
				networkCandle.setImageResource(R.drawable.tower_green);
				break;
			default:
				networkCandle.setImageResource(R.drawable.tower_green);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    public static void setNetworkType(String networkType) {
    	try {
    		tvSetNetworkType.setText(networkType);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
     
   private class DownlaodImage extends AsyncTask<String, Void, Void> {
    	
    /**
     * Set in doInBackground and read in onPostExecute on the UI thread; it stays null on any
     * failure, so the image view is left unchanged.
     */
    private Bitmap profileIcon = null;
  	
    @Override
	protected Void doInBackground(String... params) {
	   
	String profileImage;
	try {
	  profileImage = params[0];
	  Log.i(TAG, "Download image from following url : " + profileImage);
	  // Any failure, such as a malformed or unreachable location or an undecodable stream, is
	  // swallowed and leaves profileIcon null.
	  InputStream is = (InputStream) new URL(profileImage).getContent();
	  profileIcon = BitmapFactory.decodeStream(is);
	  is.close();
	} catch (Exception e) {

	}

	return null;
  }

     @Override
	protected void onPostExecute(Void aVoid) {
	  super.onPostExecute(aVoid);

	  try {
		Log.i(TAG, "Download image on post execute called");
		if (profileIcon != null) {
		  Log.i(TAG,"Download image on post execute and set bitmap success");
		  imvCallerImage.setImageBitmap(profileIcon);
		}
	  } catch (Exception e) {
		e.printStackTrace();
	  }

	}
    }
	
}
