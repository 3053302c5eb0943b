/*
 * Builds a settings menu with three tappable rows. onInit binds the rows from the inflated layout
 * before onCreateView attaches their click listeners, and only the call row does anything, opening
 * ScreenSettings. Creating the view hides the shared HomeScreen clear-log button and registers the
 * screen name with the analytics tracker. Start and stop are reported to Google Analytics.
 */
package com.lanvazo.aviv.fragements;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.ScreenSettings;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.HomeScreen;
import com.google.android.gms.analytics.GoogleAnalytics;

public class CallSettings extends Fragment {

	private static final String TAG = CallSettings.class.getCanonicalName();
	private LinearLayout callSetting, chatSetting, helpSetting;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView=inflater.inflate(R.layout.activity_setting_menu, container,false);
		onInit(rootView);
		// CallHistory makes this shared static button visible, so it is hidden again whenever this
		// screen builds its view.
		HomeScreen.clear_log_btn.setVisibility(View.GONE);
		AppController.getInstance().setGoogleTracker(TAG);
		callSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent call_setting=new Intent(getActivity(),ScreenSettings.class);
				startActivity(call_setting);
				
			}
		});
		chatSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		helpSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
			}
		});
		return rootView;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so that analytics records the span while the
		// host activity is visible.
		GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStart(getActivity());
	}
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStop(getActivity());
	}


	private void onInit(View view) {

		// A failed lookup or cast is only printed and leaves the row fields null.
		try {
			callSetting=(LinearLayout)view.findViewById(R.id.call_setting_lay);
			chatSetting=(LinearLayout)view.findViewById(R.id.chat_setting_lay);
			helpSetting=(LinearLayout)view.findViewById(R.id.help_setting_lay);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
