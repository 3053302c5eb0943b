/*
 * Shows the screen for an outgoing call. onCreate inflates the views, and FindViews places the
 * call through UserDiallerCall when the launching intent carries a Mobile_Number extra, then
 * fetches the optional caller picture on a background thread. The key views, the Callhistory
 * record and the database handle sit in static fields, so the static methods setCallStatus,
 * startTimer, setNetworkStrength, setNetworkType and clear_outgoingcall can update the live screen
 * without a reference to the activity. startTimer swaps the status text for a running chronometer,
 * and clear_outgoingcall ends the call and stores the history row with the chronometer text as its
 * duration. onCreate must run before any static method, since they all read fields it assigns;
 * their failures are caught and only printed.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.receiver.NetworkStrengthBroadcastReceiver;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.JoyChatAudioManager;
import com.lanvazo.aviv.utils.UserDiallerCall;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

public class OutgoingCallScreen extends Activity {

	/**
	 * Holds the most recently created instance; onDestroy clears it only if it still refers to the
	 * activity being destroyed, so a newer screen's reference survives an older one's teardown.
	 */
	public static OutgoingCallScreen outGoingCallScreen;
	private Button mute_btn,dial_btn,hold_btn,add_btn,speaker_btn,call_end_btn;
	/**
	 * Static so the static update methods can reach them; they always point at the views of the
	 * most recently created screen.
	 */
	private static TextView callStatus_txt, dialer_name;
	private static ImageView network_candle;
	private static TextView tv_setNetworkType;
	private static Chronometer chm_callTimer;
	private ImageView avathar_image;
	static String mobile_number;
	/**
	 * Each flag is true while its button shows the normal drawable; a click flips the flag and
	 * swaps between the normal and hover drawables.
	 */
	private Boolean isMuteOff = true, isHoldOff = true, isAddOff = true, isSpeakerOff = true, isDialOff = true;
	HashMap<String, String> params = new HashMap<String, String>();
	private static final String TAG = OutgoingCallScreen.class
			.getCanonicalName();

	/**
	 * Created when the class loads, so it is bound to the looper of the loading thread; startTimer
	 * posts to it and clear_outgoingcall removes the pending post.
	 */
	private static Handler customHandler = new Handler();

	public static Timer timer;

	/**
	 * Filled by Date_time_calc; currentTime is the value stored as the call's start time.
	 */
	static String currentDateandTime, currentTime, currentTime_AM_PM,
			currentday;

	/**
	 * Copy of the status text last shown through setCallStatus.
	 */
	static String callstatus;
	/**
	 * Record of the current call: onCreate fills in the number, start time and dialed type, and
	 * clear_outgoingcall sets the duration and saves it.
	 */
	private static Callhistory call_history;
	RelativeLayout relay;
	private static DatabaseHandler db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_description);
		outGoingCallScreen = this;
		FindViews();
		setGoogleTracker();
		callStatus_txt.setText("Dialing");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// screen.
		registerNetworkReceiver();
		// Assigned here because clear_outgoingcall saves the history through this static handle.
		db = new DatabaseHandler(this);
		timer = new Timer();

		call_history = new Callhistory();
		// Starting value only; clear_outgoingcall overwrites it with the chronometer text when the
		// call ends.
		call_history.setDuration("0.0");

		db.get_diallername(GlobalVariable.dialer_phone_number);
		Log.d(TAG, "name_check : "+GlobalVariable.dialler_name);

		// Must run before setStarttime below, which reads the currentTime computed here.
		Date_time_calc();

		call_history.setRemotePartyNumber(GlobalVariable.dialer_phone_number);
		
		try {
			DatabaseHandler db = new DatabaseHandler(OutgoingCallScreen.this);
			// substring(2) drops the first two characters before the contact lookup, e.g.
			// "0012345" is looked up as "12345"; a null or one-character number, or a failed
			// lookup, throws and is caught, leaving the name view unchanged.
			dialer_name.setText(db.getNameFromJoyDb(GlobalVariable.dialer_phone_number.substring(2)));	
		}catch (Exception e) {
			e.printStackTrace();
		}			

		call_history.setStarttime(currentTime);
		call_history.setCalltype(Callhistory.DIALED_CALL);

		mute_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The mute command and the icon toggle sit in separate try blocks, so the icon
				// still flips when the command fails.
				try {
					UserDiallerCall.Mute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (isMuteOff) {
						mute_btn
								.setBackgroundResource(R.drawable.mute_sel_hover);
						isMuteOff = false;
					} else {
						mute_btn.setBackgroundResource(R.drawable.mute_sel);
						isMuteOff = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		hold_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the icon flips first and the hold command follows; either may fail without
				// stopping the other.
				try {
					if (isHoldOff) {
						hold_btn
								.setBackgroundResource(R.drawable.hold_home_hover);
						isHoldOff = false;
					} else {
						hold_btn.setBackgroundResource(R.drawable.hold_home);
						isHoldOff = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					UserDiallerCall.Hold();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the icon changes; no call command is sent.
				try {
					if (isAddOff) {
						add_btn.setBackgroundResource(R.drawable.add_hover);
						isAddOff = false;
					} else {
						add_btn.setBackgroundResource(R.drawable.add_home);
						isAddOff = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		speaker_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Icon first, then the speaker command, each guarded on its own.
				try {
					if (isSpeakerOff) {
						speaker_btn
								.setBackgroundResource(R.drawable.speaker_home_hover);
						isSpeakerOff = false;
					} else {
						speaker_btn
								.setBackgroundResource(R.drawable.speaker_home);
						isSpeakerOff = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					UserDiallerCall.SpeakerMode();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		dial_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the icon changes; no call command is sent.
				try {
					if (isDialOff) {
						dial_btn
								.setBackgroundResource(R.drawable.dial_home_hover);
						isDialOff = false;
					} else {
						dial_btn.setBackgroundResource(R.drawable.dial_home);
						isDialOff = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		call_end_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the call and saves the history before finishing; onDestroy does not save
				// it.
				clear_outgoingcall();
				finish();
			}
		});
	}

	// Disable back button functionality on call screens.
	@Override
	public void onBackPressed() {
	}
	
	/*
	 * Set Google Tracker to get analysis.
	 */
	private void setGoogleTracker() {
		try {
			// Sends one screen-view hit named after the class; a failed cast of the application to
			// AppController or a missing tracker is caught and printed.
			Tracker t = ((AppController) getApplication())
					.getTracker(AppController.TrackerName.APP_TRACKER);
			t.setScreenName(TAG);
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To initiate google analysis.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setCallStatus(String status) {
		// Before onCreate has assigned callStatus_txt this throws NullPointerException, which is
		// caught, so the status is dropped.
		try {
			callStatus_txt.setText(status);
			callstatus = callStatus_txt.getText().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clear_outgoingcall() {
		// One try block: if End_call throws, the duration is not read, no history row is saved and
		// the pending timer start stays queued; the duration is taken from the chronometer text as
		// shown, e.g. a call of 83 seconds stores "01:23".
		try {
			UserDiallerCall.End_call();
			call_history.setDuration(chm_callTimer.getText().toString());
			db.AddCallHistory(call_history);
			customHandler.removeCallbacks(updateTimerThread);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Besides binding views, starts the call when the intent has Mobile_Number, so each onCreate
	 * places a new call; the picture download runs only for a non-null user_image extra.
	 */
	public void FindViews() {
		mute_btn = (Button) findViewById(R.id.tab1);
		dial_btn = (Button) findViewById(R.id.tab2);
		hold_btn = (Button) findViewById(R.id.tab5);
		add_btn = (Button) findViewById(R.id.tab6);
		speaker_btn = (Button) findViewById(R.id.tab4);
		call_end_btn = (Button) findViewById(R.id.button17);
		callStatus_txt = (TextView) findViewById(R.id.textView26);
		dialer_name = (TextView) findViewById(R.id.textView1);
		network_candle = (ImageView) findViewById(R.id.candle);
		tv_setNetworkType = (TextView) findViewById(R.id.tv_networkType);
		chm_callTimer = (Chronometer) findViewById(R.id.chm_call_timer);
		avathar_image = (ImageView) findViewById(R.id.imageView1);
		relay = (RelativeLayout) findViewById(R.id.line);

		Intent intent = getIntent();
		if (intent.hasExtra("Mobile_Number")) {
			mobile_number = intent.getStringExtra("Mobile_Number");
			Log.d("mobile_number", mobile_number);
			UserDiallerCall.Usermake_call(this, mobile_number);
		}

		try {
			if (intent.hasExtra("user_image")) {
				String user_imag = intent.getStringExtra("user_image");
				Log.d("user_imag", "" + user_imag);
				if (user_imag == null) {
					Log.d("user_imag", "" + user_imag);
				} else {
					DownlaodImage downloadImage = new DownlaodImage();
					downloadImage.execute(new String[] { user_imag });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * currentTime is the 12-hour hh:mm text plus an AM or PM suffix read from a separate Calendar,
	 * e.g. 14:05 gives "02:05 PM"; currentDateandTime uses 24-hour time.
	 */
	public void Date_time_calc() {
		try {
			SimpleDateFormat date_time = new SimpleDateFormat(
					"dd-MM-yyyy HH:mm");
			SimpleDateFormat time = new SimpleDateFormat("hh:mm");
			SimpleDateFormat day_id = new SimpleDateFormat("dd-MM-yyyy");

			currentDateandTime = date_time.format(new Date());
			currentTime_AM_PM = time.format(new Date());
			currentday = day_id.format(new Date());
			Calendar now = Calendar.getInstance();

			int amPm = now.get(Calendar.AM_PM);
			if (amPm == Calendar.AM) {
				currentTime = currentTime_AM_PM + " AM";
				System.out.println("AM" + now.get(Calendar.HOUR));
			} else {
				currentTime = currentTime_AM_PM + " PM";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the picture from the given URL on a background thread and sets it on the main
	 * thread; any failure leaves profileIcon null, so the existing image stays.
	 */
	private class DownlaodImage extends AsyncTask<String, Void, Void> {
		private Bitmap profileIcon = null;
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				String profileImage = params[0];
				InputStream is = (InputStream) new URL(profileImage)
						.getContent();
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
				if (profileIcon != null) {
					avathar_image.setImageBitmap(profileIcon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Starts the call timer once the call is connected.
	private static Runnable updateTimerThread = new Runnable() {
		public void run() {
			try {
					// Clears any copy of this runnable queued on the chronometer's own handler;
					// startTimer posts it to customHandler instead.
					OutgoingCallScreen.chm_callTimer
							.removeCallbacks(OutgoingCallScreen.updateTimerThread);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callStatus_txt.setVisibility(View.INVISIBLE);
			callStatus_txt.setVisibility(View.GONE);
			chm_callTimer.setVisibility(View.VISIBLE);
			// Base set to the current elapsed realtime, so the displayed time restarts from zero
			// each time this runs.
			chm_callTimer.setBase(SystemClock.elapsedRealtime());
			chm_callTimer.start();

		}
	};

	public static void setNetworkStrength(int strength) {
		try {
			// 1 shows red, 2 yellow, 3 orange, 4 green; any other value, including 0 or negative,
			// also shows green.
			switch (strength) {
			case 1:
				network_candle.setImageResource(R.drawable.tower_red);
				break;
			case 2:
				network_candle.setImageResource(R.drawable.tower_yellow);
				break;
			case 3:
				network_candle.setImageResource(R.drawable.tower_orange);
				break;
			case 4:
				network_candle.setImageResource(R.drawable.tower_green);
				break;
			default:
				network_candle.setImageResource(R.drawable.tower_green);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setNetworkType(String networkType) {
		try {
			tv_setNetworkType.setText(networkType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startTimer() {
		try {
			// A zero delay still defers the start to customHandler's looper rather than running it
			// inside this call.
			customHandler.postDelayed(updateTimerThread, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerNetworkReceiver() {
		try {
			IntentFilter networkStrengthIntentFilter = new IntentFilter();
			networkStrengthIntentFilter
					.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			networkStrengthIntentFilter
					.addAction("android.net.wifi.RSSI_CHANGED");
			// Uses the shared static receiver, so connectivity and Wi-Fi signal changes reach it
			// only while a screen has it registered.
			registerReceiver(NetworkStrengthBroadcastReceiver.SignalStrengthReceiver,
					networkStrengthIntentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled outside the try so it happens even if unregistering fails; stopMusic is
		// skipped when unregisterReceiver throws, as it does for a receiver that was never
		// registered.
		timer.cancel();
		if (outGoingCallScreen == this) {
			outGoingCallScreen = null;
		}
		try {
			unregisterReceiver(NetworkStrengthBroadcastReceiver.SignalStrengthReceiver);
			JoyChatAudioManager.stopMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
