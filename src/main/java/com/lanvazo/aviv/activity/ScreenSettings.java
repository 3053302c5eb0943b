/*
 * Lets the user edit the text used to reject calls by SMS, pick a reminder interval and open the
 * codec settings. onInit binds the views and attaches the click and selection listeners. onResume
 * refills the fields from MySharedPreference under the keys "rejectsms" and "remaindlater". The
 * save button writes only the rejection text, while the spinner writes its position as soon as it
 * changes. Codec settings open only when the stored "sipstackselect" value, which SipStackSettings
 * also writes, is 1.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.google.android.gms.analytics.GoogleAnalytics;

/*********************************************************************************************
 * Implements the screen settings
 *********************************************************************************************/
public class ScreenSettings extends Activity {

	private EditText edt_rejectWithSms;
	private Button bt_rejectWithSms;
	private Spinner sp_remindMeLater;
	private TextView tv_selectCodec;
	private static final String TAG = ScreenSettings.class.getCanonicalName();
	/**
	 * Set to this activity in onCreate and handed to every MySharedPreference and Toast call made
	 * from the listeners.
	 */
	Context context;
	private ImageView contact_back_icon;

	@Override
	public void onCreate ( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setContentView(R.layout.screen_settings);
		context = this;
		// Must run before the back icon listener below, because onInit is what binds
		// contact_back_icon.
		onInit();

		contact_back_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes the screen without saving, so unsaved text in the message field is lost,
				// while spinner changes are already stored.
				finish();
			}
		});

	}

	/******************************************************************************************************************
	 * Bind the views and attach their listeners
	 *****************************************************************************************************************/
	private void onInit () {

		try {


			contact_back_icon = (ImageView) findViewById(R.id.contact_back_icon);

			edt_rejectWithSms = (EditText) findViewById(R.id.edt_reject_sms);
			bt_rejectWithSms = (Button) findViewById(R.id.bt_save_settings);
			sp_remindMeLater = (Spinner) findViewById(R.id.sp_remaind_later);
			tv_selectCodec = (TextView) findViewById(R.id.tv_codecSettings);

			tv_selectCodec.setOnClickListener(codecListener);
			bt_rejectWithSms.setOnClickListener(saveListener);
			sp_remindMeLater.setOnItemSelectedListener(new RemindLater());
			AppController.getInstance().setGoogleTracker(TAG);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Analytics tracking
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so the analytics session covers only the time
		// the screen is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/******************************************************************************************************************
	 * Listen for button touches for codec settings and call an appropriate handler
	 *****************************************************************************************************************/
	private View.OnClickListener codecListener = new View.OnClickListener() {

		public void onClick (View view) {

			try {

				openCodecScreen();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/******************************************************************************************************************
	 * Listen for touches on the save button and save the settings
	 *****************************************************************************************************************/
	private View.OnClickListener saveListener = new View.OnClickListener() {

		public void onClick (View view) {

			try {


				saveSettings();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	//Open codec settings
	private void openCodecScreen() {

		try {

			// Refreshes the shared global from storage before deciding, so a stack picked in
			// SipStackSettings is seen here. If nothing is stored, the current global value is
			// kept.
			GlobalVariable.CURRENT_SIP_STACK =  MySharedPreference.readInteger(getApplicationContext(), "sipstackselect",
					GlobalVariable.CURRENT_SIP_STACK);
			// Only stack 1 leads to ScreenCodecs; for 0 or any other value the user gets the toast
			// instead.
			if(GlobalVariable. CURRENT_SIP_STACK == 1){
				Intent in = new Intent();
				in.setClass(this, ScreenCodecs.class);
				startActivity(in);
			}else {
				Toast.makeText(getApplicationContext(), "Only available for vendor sip" , Toast.LENGTH_LONG).show();
			}




		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume(){
		super.onResume();
		try {
			// Runs each time the screen comes back to the front, so the fields show the stored
			// values and any unsaved edit is replaced.
			readSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/******************************************************************************************************************
	 * Read settings
	 *****************************************************************************************************************/
	private  void readSettings() {

		try {

			String rejectionMessage = getResources().getString(R.string.lb_default_reject_message);

			// Falls back to the default reject message resource when "rejectsms" has never been
			// saved.
			edt_rejectWithSms.setText( MySharedPreference.readString(context,"rejectsms", rejectionMessage));

			int remindLaterPosition =  MySharedPreference.readInteger(context, "remaindlater", 0);
			// Changing the selection can fire RemindLater.onItemSelected, which writes the same
			// position straight back, so reading leaves the stored value as it was.
			sp_remindMeLater.setSelection(remindLaterPosition);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/******************************************************************************************************************
	 * Save settings
	 *****************************************************************************************************************/
	private void saveSettings() {


		try {


			// An empty field saves nothing and shows no toast, so the previously stored message
			// stays. Text made only of spaces is not empty and is saved.
			String rejectionMessage = edt_rejectWithSms.getText().toString();

			// Check if entered fields are empty or not
			if(!rejectionMessage.equals("")) {

				MySharedPreference.writeString(context, "rejectsms", rejectionMessage);

				// The field gives up its focus after a successful save and can be edited again.
				edt_rejectWithSms.clearFocus();
				Toast.makeText(context, getResources().getString(R.string.info_saved_success), Toast.LENGTH_SHORT).show();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*********************************************************************************************
	 * Stores the reminder interval selected in the spinner
	 *********************************************************************************************/
	class RemindLater implements AdapterView.OnItemSelectedListener {

		/**
		 * Positions 0, 1 and 2 are stored as they are under "remaindlater", and any other position
		 * stores 0. Each write has its own catch, so a failed write is only printed and the
		 * spinner keeps showing the new choice.
		 */
		@Override
		public void onItemSelected(AdapterView<?> aView, View view,
				int pos, long id) {

			switch(pos)
			{
			case 0:
				try {
					MySharedPreference.writeInteger(context, "remaindlater", 0);
					Log.i(TAG, "5 mins remainder");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					MySharedPreference.writeInteger(context, "remaindlater", 1);
					Log.i(TAG, "15 mins remainder");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					MySharedPreference.writeInteger(context, "remaindlater", 2);
					Log.i(TAG, "30 mins remainder");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				try {
					MySharedPreference.writeInteger(context, "remaindlater", 0);
					Log.i(TAG, "5 mins remainder");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// DO nothing
		}

	}

}
