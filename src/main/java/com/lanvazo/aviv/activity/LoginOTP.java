/*
 * Verifies a login by one-time password for the mobile number saved in shared preferences, then
 * opens the home screen. The code can be typed and submitted, or filled in from an app-internal
 * broadcast, whose receiver is registered in onResume and unregistered in onPause. Submitting and
 * resending both pass this activity to LoginService, and showResponse turns the returned code into
 * a toast, a field error or navigation. A three-minute countdown keeps the resend link hidden
 * until it runs out, and each resend restarts it.
 */
package com.lanvazo.aviv.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.lanvazo.aviv.enumerator.ErrorCodes;
import com.lanvazo.aviv.services.LoginService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.HomeScreen;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.google.android.gms.analytics.GoogleAnalytics;

public class LoginOTP extends BaseActivity {
    private static final String TAG = LoginOTP.class.getCanonicalName();
    private EditText edtLoginOTP;
    private Button btEntOTP;
    private Dialog progressBar;
    private BroadcastReceiver mIntentReceiver;
    private TextView timerCount;
    private TextView resendOtp;
    private CountDownTimer resendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_otp);
        init();
    }


    @Override
    protected void onResume() {
        super.onResume();
        getOTP();

    }

    /**
     * Initialize all the resources which are our the layout
     */
    private void init() {
        //to hide keyboard by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        edtLoginOTP = (EditText) findViewById(R.id.otp_code);
        btEntOTP = (Button) findViewById(R.id.otp_go);
        timerCount = (TextView) findViewById(R.id.timer);
        resendOtp = (TextView) findViewById(R.id.tv_resend_otp);
        btEntOTP.setOnClickListener(continueListener);
        // The timer starts once here rather than in onResume, so returning to the screen does not
        // restart the countdown.
        countdoun_timer();
        AppController.getInstance().setGoogleTracker(TAG);
        String htmlString = "<u>Resend OTP</u>";
        resendOtp.setText(Html.fromHtml(htmlString));
        resendOtp.setOnClickListener(resendOTPListener);
        // INVISIBLE keeps the link's space in the layout until the countdown's onFinish shows it.
        resendOtp.setVisibility(View.INVISIBLE);

    }

    /**
     * This method is to show progress dialog box
     */
    private void showProgressBar() {
        // Dismissing first keeps at most one spinner on screen when a submit, an auto-fill submit
        // or a resend follow each other.
        dismissProgressBar();
        progressBar = new Dialog(this);
        progressBar.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBar.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        progressBar.setContentView(R.layout.dialog);
        // Not cancellable by the user, so only a dismissProgressBar call removes it.
        progressBar.setCancelable(false);

        progressBar.show();
    }

    /**
     * This Method is used to dismiss the progress dialog box
     */
    private void dismissProgressBar() {
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // the google analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }


    @Override
    protected void onStop() {
        super.onStop();
        // calling stop activity to google analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }

    /**
     * This method is used for OTP verification
     */
    private void submitLogin() {
        try {
            showProgressBar();
            // Reads the number stored under "mobilenumber", falling back to an empty string if
            // none was saved.
            String mobileNumber = MySharedPreference.readString(getApplicationContext(), "mobilenumber", "");
            LoginService loginService = new LoginService();
            // The OTP is trimmed of surrounding spaces. This activity is passed as the last
            // argument, and its showResponse handles the reply.
            loginService.Validation(this, mobileNumber, edtLoginOTP.getText().toString().trim(), this);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error on after entering OTP");
            String serverError = getResources().getString(R.string.server_error);
            Toast.makeText(LoginOTP.this, serverError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showResponse(RestSingleResponseDto response) {
        try {
            // The spinner is dismissed for every reply code before branching.
            dismissProgressBar();
            int code = response.getCode();
            String mobileNumber = MySharedPreference.readString(getApplicationContext(), "mobilenumber", "");

            // 605 leads to the home screen. Every other branch only informs the user and leaves
            // this screen open for another attempt.
            if (code == 605) {//Login sucess
                Log.i(TAG, "Login Sucess");
                showHomePage(mobileNumber);
            } else if (code == 603) {//Mobile number is null
                Log.i(TAG, "Mobile number is null ");
                String mobileNull = getResources().getString(R.string.enter_mobile_number);
                Toast.makeText(LoginOTP.this, mobileNull, Toast.LENGTH_SHORT).show();
            } else if (code == 611) {//OTP is null
                Log.i(TAG, "OTP is null ");
                String enterOtp = getResources().getString(R.string.enter_otp);
                edtLoginOTP.setError(enterOtp);
            } else if (code == 604) {//username is invalid
                Log.i(TAG, "Invalid user name and password");
                String invalidCredintials = getResources().getString(R.string.invalid_credientials);
                Toast.makeText(LoginOTP.this, invalidCredintials, Toast.LENGTH_SHORT).show();
            } else if (code == ErrorCodes.noNetwork.ordinal()) {//No network access
                Log.i(TAG, "No Network available");
                String noNetwork = getResources().getString(R.string.no_network);
                Toast.makeText(LoginOTP.this, noNetwork, Toast.LENGTH_SHORT).show();
            } else if (code == 600) {//service not available
                Log.i(TAG, "Service not available");
                String serverError = getResources().getString(R.string.server_error);
                Toast.makeText(LoginOTP.this, serverError, Toast.LENGTH_SHORT).show();
            }
            else if(code==2001){//OTP resent
                Log.i(TAG, "OTP reSent");
                String otpSent=getResources().getString(R.string.otp_send_successfully);
                Toast.makeText(LoginOTP.this, otpSent, Toast.LENGTH_SHORT).show();
            }
            else { //any other failiure code
                Log.i(TAG, "Service not available else case");
                String serverError = getResources().getString(R.string.server_error);
                Toast.makeText(LoginOTP.this, serverError, Toast.LENGTH_SHORT).show();

            }

        } catch (Exception e) {
            e.printStackTrace();
            String serverError = getResources().getString(R.string.server_error);
            Toast.makeText(LoginOTP.this, serverError, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onDestroy() {
        // Only the most recently created timer is cancelled, because each resend replaces the
        // field with a new one.
        resendTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver is registered in onResume. If that registration failed, unregistering
            // throws, and catching it keeps onPause from crashing.
            unregisterReceiver(mIntentReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * this method is for getting OTP from received SMS
     */
    private void getOTP() {
        try {
            IntentFilter intentFilter = new IntentFilter(
                    "SmsMessage.intent.MAIN");
            mIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {
                        String otp_result = intent.getStringExtra("otp_pass");
                        // Spaces are removed, so "12 34" becomes "1234". A result of three
                        // characters or fewer is ignored, while four or more fills the field and
                        // submits without a tap. A missing extra throws and is caught.
                        otp_result = otp_result.replace(" ", "");
                        if (otp_result.length() > 3) {
                            edtLoginOTP.setText(otp_result);
                            submitLogin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // From API 33, a receiver registered at runtime must say whether other apps may reach
            // it. NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(mIntentReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHomePage(String mobileNumber) {
        //Login sucess
        String otpVerified = getResources().getString(R.string.otp_verified);
        Toast.makeText(getApplicationContext(), otpVerified, Toast.LENGTH_LONG).show();
        //storing mobile number in preference
        MySharedPreference.writeString(getApplicationContext(), "mobilenumber", mobileNumber);
        com.lanvazo.aviv.utils.GlobalVariable.Login_mobileno = mobileNumber;
        MySharedPreference.writeBoolean(getApplicationContext(), "is_LoggedIn", true);
        Intent homePage = new Intent();
        homePage.setClass(LoginOTP.this, HomeScreen.class);
        startActivity(homePage);
        // finish() removes this screen, so Back from the home screen does not return to OTP entry.
        finish();
    }


    // code for redirecting to home screen after clicking continue button in OTP layout
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitLogin();
        }
    };
    private void countdoun_timer() {
        try {
            // 180000 ms is three minutes, with a tick every 1000 ms.
            resendTimer = new CountDownTimer(180000, 1000) {
                public void onTick(long millisUntilFinished) {

                    // Example: with 125400 ms left, 125400 / 60000 = 2 minutes and (125400 %
                    // 60000) / 1000 = 5 seconds, shown as "02:05".
                    String minutes = String.format("%02d", millisUntilFinished / 60000);
                    int seconds = (int) ((millisUntilFinished % 60000) / 1000);
                    timerCount.setText(minutes + ":" + String.format("%02d", seconds));
                }

                public void onFinish() {
                    timerCount.setText("00:00");
                    // The resend link appears only here, once the countdown has run out.
                    resendOtp.setVisibility(View.VISIBLE);
                }
            };
            resendTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private View.OnClickListener resendOTPListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                showProgressBar();
                LoginService loginService = new LoginService();
                // The request uses the application context and passes this activity for the reply.
                // The link is only clickable after onFinish, so the previous timer has already
                // ended before a new one is created.
                loginService.resendOTP(getApplicationContext(), LoginOTP.this);
                countdoun_timer();
                // Hidden straight away, without waiting for the reply, so it cannot be tapped
                // again until the new countdown finishes.
                resendOtp.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                String serverError = getResources().getString(R.string.server_error);
                Toast.makeText(LoginOTP.this, serverError, Toast.LENGTH_SHORT).show();
            }
        }
    };

}
