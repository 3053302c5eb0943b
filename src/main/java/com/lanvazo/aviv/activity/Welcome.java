/*
 * Shows the branding page, where the user must tick the agreement box before going on to the phone
 * verification screen. onCreate reports a screen view through the shared analytics tracker and
 * wires the buttons. The proceed button records a click event, opens VerifyPhoneScreen and closes
 * this screen. The two text links open the privacy policy and the terms screens on top of this
 * one. onStart and onStop report the activity's visible lifetime to analytics.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Welcome extends Activity {

	/**
	 * Set once in onCreate and reused by google_analystic_event for the click event.
	 */
	Tracker GATracker;

	private Button proceed_btn;
	private CheckBox check_agree;
	private TextView tv_privacyPolicy;
	private TextView tv_termscondidtion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brandingpage);

		try {
			// The cast requires the application object to be an AppController; any failure here is
			// caught so the screen still loads without analytics.
			GATracker = ((AppController) getApplication()).getTracker(AppController.TrackerName.APP_TRACKER);
			GATracker.setScreenName("Welcomescreen");
			GATracker.send(new HitBuilders.AppViewBuilder().build());

		} catch (Exception e) {
			e.printStackTrace();
		}
		proceed_btn = (Button) findViewById(R.id.proceed_btn);
		check_agree = (CheckBox) findViewById(R.id.chk_agree);
		tv_privacyPolicy = (TextView) findViewById(R.id.tv_privacy_policy);
		tv_termscondidtion = (TextView) findViewById(R.id.tv_termscondidtion);
		CommonUtils.setBoldFont(proceed_btn, getApplicationContext());

		proceed_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only a ticked box lets the user proceed. Otherwise a short toast is shown and
				// the user stays on this screen.
				if (check_agree.isChecked()) {
					google_analystic_event();

					Intent verifyPhoneIntent = new Intent(Welcome.this, VerifyPhoneScreen.class);
					startActivity(verifyPhoneIntent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out); // Right to left animation
					// Finishing removes Welcome from the back stack, so pressing back on the
					// verify screen does not return here.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Please Agree Terms and Conditions", Toast.LENGTH_SHORT).show();
				}

			}
		});
		tv_privacyPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent privatepolicy = new Intent(Welcome.this, PrivatePolicy.class);
				startActivity(privatepolicy);
			}
		});
		tv_termscondidtion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent termcondion = new Intent(Welcome.this, TermsAndConditions.class);
				startActivity(termcondion);
			}
		});
	}

	/**
	 * Sends a "proceed" click event; any exception is swallowed so navigation is never blocked.
	 */
	public void google_analystic_event() {

		try {
			GATracker.send(new HitBuilders.EventBuilder().setCategory("proceed").setAction("Click").setLabel("proceedbutton").build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Get an Analytics tracker to report app starts & uncaught exceptions etc.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Stop the analytics tracking
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ends this screen directly instead of calling the default back handling.
	 */
	@Override
	public void onBackPressed() {
		// Allow finish after return button press in welcome page.
		finish();
	}

}
