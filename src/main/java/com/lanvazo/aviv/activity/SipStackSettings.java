/*
 * Shows a spinner for choosing the SIP stack and stores the choice. onInit attaches
 * SipStackSelector before selecting the stored value, so the initial selection can pass through
 * the same handler. Each accepted pick writes "sipstackselect" and updates
 * GlobalVariable.CURRENT_SIP_STACK, which ScreenSettings reads to decide whether codec settings
 * may open.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;

public class SipStackSettings extends Activity {

	private static final String TAG = SipStackSettings.class.getCanonicalName();

	private Spinner sp_selectSipStack ;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_stack_settings);
		onInit();


	}
	/******************************************************************************************************************
	 * Bind the spinner and select the stored sip stack
	 *****************************************************************************************************************/
	private void onInit () {

		try {
			sp_selectSipStack = (Spinner) findViewById(R.id.sp_selectstack);

			sp_selectSipStack.setOnItemSelectedListener(new SipStackSelector());

			// With nothing stored, the current global value is selected. Because the listener is
			// already set, this selection can rewrite storage and the global with that same value.
			int storedSipStack =  MySharedPreference.readInteger(getApplicationContext(), "sipstackselect",
					GlobalVariable.CURRENT_SIP_STACK);
			sp_selectSipStack.setSelection(storedSipStack);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*********************************************************************************************
	 * Implements the Sip stack selector
	 *********************************************************************************************/
	class SipStackSelector implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> aView, View view,
				int pos, long id) {

			// Only positions 0 and 1 change anything, and any other position leaves storage and
			// the global untouched. Storage and the global are always written together, so both
			// hold the same value.
			switch(pos)
			{
			case 0:

				MySharedPreference.writeInteger(getApplicationContext(), "sipstackselect", 0);
				GlobalVariable.CURRENT_SIP_STACK = 0;
				Log.i(TAG, "Android native sip stack selected !!!");
				break;
			case 1:
				MySharedPreference.writeInteger(getApplicationContext(), "sipstackselect", 1);
				GlobalVariable.CURRENT_SIP_STACK = 1;
				Log.i(TAG, "fenvavia sip stack selected  !!!");
				break;

			default:

				break;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// DO nothing
		}

	}
}
