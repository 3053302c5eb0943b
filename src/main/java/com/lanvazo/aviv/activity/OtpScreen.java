/*
 * Runs the OTP check step of registration: the code comes either from the user or from a
 * broadcast, and verifyOtp sends it through RegistrationOtpService with this activity passed in;
 * the reply is handled in showResponse. A three-minute CountDownTimer updates the countdown text
 * and reveals the resend link when it ends, and resending restarts it. A non-cancelable progress
 * dialog covers each service call until the reply arrives or the call fails at once. On successful
 * verification a contact sync starts and RegisterScreen opens after a delay.
 */
package com.lanvazo.aviv.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.RegistrationOtpService;
import com.lanvazo.aviv.threads.SyncContacts;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OtpScreen extends BaseActivity {

	private BroadcastReceiver mIntentReceiver;
	private String otpToRegister;
	private TextView resendOtp, timerCount;
	private Button submitOtp;
	private EditText otp;
	private Dialog dialog;
	private CountDownTimer resendTimer;
	private static final String TAG = OtpScreen.class.getCanonicalName();
	private String deviceId;

	
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The keyboard starts hidden; the window flags added below also let the screen turn on and
	// show over the lock screen.
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	setContentView(R.layout.activity_login_otp);
	Tracker t = ((AppController)getApplication()).getTracker(AppController.TrackerName.APP_TRACKER);
	t.setScreenName("OTPscreen");
	t.send(new HitBuilders.AppViewBuilder().build());
	
	FindViews();
	
	// Used only by reSendOtp as the identifier sent with the resend request.
	deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID); 
	// The link stays hidden until the first countdown reaches onFinish.
	resendOtp.setVisibility(View.INVISIBLE);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	
	
	String htmlString="<u>Resend OTP</u>";
	resendOtp.setText(Html.fromHtml(htmlString));
	
	
	
    countdoun_timer();
   
	GlobalVariable.selected_otp_code = "";
	
	submitOtp.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		verifyOtp();
		}
		});  
	
	
	// Sends a new request, then starts a fresh 180-second countdown and hides the link again until
	// that countdown ends.
	resendOtp.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		reSendOtp();
		
		countdoun_timer();
		resendOtp.setVisibility(View.INVISIBLE);
		}
		});  
	
	}
	
	 
	 
	 public void FindViews(){
		   
		   otp = (EditText) findViewById(R.id.otp_code);
		   submitOtp = (Button )findViewById(R.id.otp_go);
		   timerCount = (TextView) findViewById(R.id.timer);
		   resendOtp = (TextView) findViewById(R.id.tv_resend_otp);
		   
		}

	/**
	   * registers the SmsMessage.intent.MAIN receiver that fills in and verifies the OTP
	   */

	  @Override
	  protected void onResume() {

	  super.onResume();

	  IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");
	 
	  // A new receiver is built on every resume and replaces the field, so onPause always
	  // unregisters the one registered most recently.
	  mIntentReceiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive(Context context, Intent intent) {
	    try {
	    
	    String msg =  intent.getStringExtra("otp_pass");
	    // Spaces are stripped, so "12 34" becomes "1234". A missing extra makes replace throw,
	    // which is only logged and skips verification.
	    otpToRegister=   msg.replace(" ", "");
	    otp.setText(otpToRegister);
	    // verifyOtp rereads the text field, so the stripped value just written is what gets sent.
	    verifyOtp();
	   
	    } catch (Exception e) {
	    e.printStackTrace();
	    }
	   }
	  };
	 
	  registerReceiver(mIntentReceiver, intentFilter);
	 
	  }
	 
	 
	  /**
	   * if app paused , it should unregister <SmsMessage.intent.MAIN Receiver
	   */
		 
	  @Override
	  protected void onPause() {
	  super.onPause();
	  // Pairs with the registration in onResume; broadcasts arriving while paused are not
	  // received.
	  unregisterReceiver(mIntentReceiver);
	  }

	  @Override
	  protected void onDestroy() {
	  // Stops the timer held in resendTimer so its callbacks no longer update the views after
	  // destruction.
	  resendTimer.cancel();
	  super.onDestroy();
	  }
	  
	  
	  private void openRegisterScreenDelayed() {
		   Handler handler = new Handler();
			// Waits 2300 ms after the verified toast, then opens RegisterScreen and finishes this
			// screen so back does not return to it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent registerIntent = new Intent(OtpScreen.this,RegisterScreen.class);
					
					startActivity(registerIntent);
					finish();
					
				}
			}, 2300);
		  
	}
	  
	  public void ToastMessage(String text_message){
		  Toast.makeText(getApplicationContext(), text_message, Toast.LENGTH_LONG).show();
			   
	  }


	  
	  @Override
	  protected void onStart() {
	      super.onStart();
	      try {
	      GoogleAnalytics.getInstance(this).reportActivityStart(this);
	      }catch(Exception ex) {
	        ex.printStackTrace();
	      }

	  }

	  @Override
	  protected void onStop() {
	      super.onStop();
	      try {
	      GoogleAnalytics.getInstance(this).reportActivityStop(this);
	      }catch(Exception ex) {
	        ex.printStackTrace();
	      }
	  }
	  
	  
	  
	
	  //Timer(CountDownTimer)
	  
	  
	  public void countdoun_timer(){
	  // 180000 ms in total with a tick every 1000 ms. With 125000 ms left, minutes = 125000 /
	  // 60000 = 2 and seconds = (125000 % 60000) / 1000 = 5, shown as "02:05".
	  resendTimer = new CountDownTimer(180000, 1000) {
	  @Override
	  public void onTick(long millisUntilFinished) {
	 String minutes = String.format("%02d", millisUntilFinished / 60000);
	  int seconds =(int) (((millisUntilFinished % 60000) / 1000));
	  timerCount.setText(minutes + ":" + String.format("%02d", seconds));
	  }
	 
	  @Override
	  public void onFinish() {
	  // The last tick need not land on zero, so the text is set to zero explicitly before the link
	  // is shown.
	  timerCount.setText("00:00");
	  
	  resendOtp.setVisibility(View.VISIBLE);
	  }
	  };
	  resendTimer.start();
	  }
	
	private void postOTPVerified() {
		try {
			
			// A failure to start the sync is only logged; the success toast and screen change
			// still follow.
			SyncContacts syncMyContacts = new SyncContacts();
			syncMyContacts.execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		String otpVerified = getResources().getString(R.string.otp_verified);
		ToastMessage(otpVerified);
		openRegisterScreenDelayed();
	}
	
	
	private void reSendOtp() {

		showProgressBar();
		RegistrationOtpService otpService = new RegistrationOtpService();
		// A return of -1 is handled as the request not being sent: the dialog closes at once and
		// the server error toast appears. Otherwise the dialog stays until showResponse.
		if (otpService.resendOTP(OtpScreen.this, deviceId, OtpScreen.this) == -1) {
			dismissProgressBar();
			showServiceUnavailable();
		}
	}

	private void verifyOtp() {

		showProgressBar();
		// Always read from the field, so the button and the broadcast path both send whatever the
		// field holds.
		otpToRegister = otp.getText().toString();
		RegistrationOtpService otpService = new RegistrationOtpService();
		if (otpService.verfiyOTP(OtpScreen.this, otpToRegister, OtpScreen.this) == -1) {
			dismissProgressBar();
			showServiceUnavailable();
		}
	}
	
	private void showProgressBar() {
		// Any dialog still showing is closed first, so repeated calls do not stack dialogs;
		// setCancelable(false) below keeps the user from closing it while waiting.
		dismissProgressBar();
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		dialog.setContentView(R.layout.dialog);

		dialog.setCancelable(false);

		dialog.show();
	}

	private void dismissProgressBar() {

		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	private void showServiceUnavailable() {
		String message = getResources().getString(R.string.server_error);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void showResponse(RestSingleResponseDto response) {

		Log.i(TAG, "Response for the Registration OTP is : " + response);

		dismissProgressBar();

		try {
			// Code 1009 takes the verified path, 2000 shows the resend confirmation, and any other
			// code shows the server's own message. A null response throws here and ends in the
			// generic server error toast.
			int code = response.getCode();

			if (code == 1009) {
				
				postOTPVerified();
				

			} else if (code == 2000) {

				String otpSent = getResources().getString(
						R.string.otp_send_successfully);

				Toast.makeText(this, otpSent, Toast.LENGTH_SHORT).show();

			} else {
				String responseMessage = response.getResponse();
				Toast.makeText(this, responseMessage, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();

			showServiceUnavailable();

		}

	}

}
