package com.lanvazo.aviv.fragements;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.activity.OutgoingCallScreen;
import com.lanvazo.aviv.adapter.CallHistoryAdpter;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.enumerator.BandWidthType;
import com.lanvazo.aviv.services.ContactService;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.HomeScreen;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lists the local call history with the last database row first, filters it by number, and asks
 * the server to place a call when a row is tapped.
 */
public class CallHistory extends BaseFragment {

	private final static String TAG = CallHistory.class.getCanonicalName();
	private ListView list;// List View
	private DatabaseHandler db;// Database Handler
	/**
	 * historyList holds the full history; selectCallHistory is the filtered list the adapter
	 * shows. selectCallHistory is static, so all instances share it.
	 */
	private ArrayList<Callhistory> historyList = new ArrayList<Callhistory>();// List
																				// of
																				// Call
																				// History
	protected static ArrayList<Callhistory> selectCallHistory = new ArrayList<Callhistory>();// Selected
																								// Call
																								// history
	private TextView tvRecentsInfo;// Information which would be shown if there
									// is no call history.
	private EditText searchCallHistory;
	private CallHistoryAdpter historyAdpter;
	private String callerUri;
	private Dialog dialog;

	// ****************************** Override Methods ********************************//
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// hide save layout and show clear log button
		// *************************************** inflating the layout
		// ******************************************************//
		View rootView = inflater.inflate(R.layout.favorites_fragment,
				container, false);
		try {
			// **************************** assigning the values with the layout
			// elements*******************//
			HomeScreen.save_layout.setVisibility(View.GONE);
			// These HomeScreen views are shared; CallSettings hides the clear log button again.
			HomeScreen.clear_log_btn.setVisibility(View.VISIBLE);
			list = (ListView) rootView.findViewById(R.id.lst_contacts);
			searchCallHistory = (EditText) rootView
					.findViewById(R.id.favsearch);
			tvRecentsInfo = (TextView) rootView
					.findViewById(R.id.info_to_set_fav);

			// **************** Google analytics *****************************//
			AppController.getInstance().setGoogleTracker(TAG);

			// ************** Creating the object of Local Database ***********//
			db = new DatabaseHandler(getActivity());
			historyList = db.getAllCallHistory();// Getting complete Call History
			// Reversed so the last row returned by the database is listed first.
			Collections.reverse(historyList);
			// Cleared before addAll because the static list may still hold entries from an earlier
			// view.
			selectCallHistory.clear();
			selectCallHistory.addAll(historyList);
			historyAdpter = new CallHistoryAdpter(getActivity(),
					selectCallHistory);// call History ADapetr
			list.setAdapter(historyAdpter);// Setting adapter to ListView
			showCallHistoryInfo();
			// Item Click on call History Item.
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(CommonUtils.isNetworkAvailable(AppController.getInstance())){
					// position indexes selectCallHistory, the filtered list the adapter shows, not
					// historyList.
					makeCall(selectCallHistory.get(position)
							.getRemotePartyNumber());}
					else {
						String noConnection = getResources().getString(
								R.string.no_internet_warning);
						Toast.makeText(
								AppController.getInstance(),
								noConnection,
								Toast.LENGTH_LONG).show();
					}
				}
			});
			// ********************** Delete the Complete Call History through
			// this button *******************//
			HomeScreen.clear_log_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checks the full history, so clearing is still offered when a search shows no
					// matches.
					if (historyList.size() > 0) {
						showAlertPopUpClear();// Showing the pop up to clear
												// Call History

					} else {
						// If there is no call history
						String message = getResources().getString(
								R.string.no_call_history);
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
			// Text change listener on the search Edit Text
			searchCallHistory.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Searching for the contact in the call history
					if (historyList.size() > 0) {
						// An empty search string matches every entry, which restores the full
						// list.
						contactSearch(s.toString());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Start the activity in the Google Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(AppController.getInstance())
				.reportActivityStart(getActivity());
	}

	/**
	 * Stopping the activity in the Google Analytics
	 */
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(AppController.getInstance())
				.reportActivityStop(getActivity());
	}

	/**
	 * To search a specific contact from the entire Call History
	 * 
	 * @param str
	 *            from the edit text
	 */
	private void contactSearch(String str) {
		selectCallHistory.clear();
		for (Callhistory contact : historyList) {
			// Substring match on the number, e.g. typing "98" matches "+919812".
			if (contact.getRemotePartyNumber().toLowerCase(Locale.ENGLISH)
					.contains(str.toLowerCase(Locale.ENGLISH))) {
				selectCallHistory.add(contact);
			}
		}
		// The adapter holds this same list object, so notifying it is enough after editing in
		// place.
		historyAdpter.notifyDataSetChanged();
	}

	/**
	 * Function to update the call History list
	 */
	private void updatedCallHistortList() {
		historyList.clear();
		selectCallHistory.clear();
		// historyList is replaced by a new list, but selectCallHistory is refilled in place so the
		// adapter keeps its reference.
		historyList = db.getAllCallHistory();
		Collections.reverse(historyList);
		for (Callhistory contact : historyList) {
			selectCallHistory.add(contact);
		}
		historyAdpter.notifyDataSetChanged();
		showCallHistoryInfo();
	}

	/**
	 * Function to show the information as im no call history is available in
	 * the local database.
	 */
	private void showCallHistoryInfo() {
		try {
			String message = getResources().getString(R.string.no_call_history);
			// The message is shown by default and hidden only when the history has entries.
			tvRecentsInfo.setText(message);// Message to set in the textview
			tvRecentsInfo.setVisibility(View.VISIBLE);// Visibility set of the
														// message
			if (historyList != null) {
				if (historyList.size() <= 0) {

					tvRecentsInfo.setText(message);
					tvRecentsInfo.setVisibility(View.VISIBLE);
				} else {
					tvRecentsInfo.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Function to make call based on the selection from the user Call History
	 * 
	 * @param number
	 *            Number that is selected in the call history item list
	 */
	private void makeCall(String number) {
		try {
			// Any failure while building the SIP address is logged and no call request is sent.
			String call_domain_str = CommonUtils.getFormattedSipAddress(number);// Get
																				// SIP
																				// formatted
																				// address
			makeCall(call_domain_str, number);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/*
	 * To make a call using the SIP Stack
	 */
	private void makeCallUsingSip(String remotephoneNo, String remotePartyUri,
			String imagePath) {
		try {
			// Stack 1 places the call through VivaDService and opens OutgoingCall only if
			// makeVoiceCall returns true; any other stack passes the SIP URI to
			// OutgoingCallScreen.
			if (GlobalVariable.CURRENT_SIP_STACK == 1) {
				if (null != VivaDService.m_vivaDService) {
					if (VivaDService.m_vivaDService
							.makeVoiceCall(remotephoneNo)) {
						Intent i = new Intent();
						i.setClass(getActivity(), OutgoingCall.class);
						// imagePath must not be null; an empty string means no picture extra is
						// added.
						if (!imagePath.equals("")) {
							i.putExtra("user_image", imagePath);
						}
						CallHistory.this.startActivity(i);
					}
				}
			} else {
				Intent next_activity = new Intent(getActivity(),
						OutgoingCallScreen.class);
				next_activity.putExtra("Mobile_Number", remotePartyUri);
				if (!imagePath.equals("")) {
					next_activity.putExtra("user_image", imagePath);
				}
				startActivity(next_activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * To make a Pre call with the rest service provided by the server
	 */
	private void makeCall(String remotePartyUri, String phoneNo) {
		try {

			// The first bandwidth element is parsed as the value sent in KBPS; a non-numeric value
			// throws and no request is sent.
			String[] bandWidth = CommonUtils.getBandwidth();
			// Both the number and the URI are kept so showResponse can use them once the server
			// replies.
			GlobalVariable.dialer_phone_number = phoneNo;
			callerUri = remotePartyUri;
			// Single bandwidth layer thirdparty
			Double bandWidthValue = Double.parseDouble(bandWidth[0]);
			ContactService contactService = new ContactService();
			// Ensures a leading plus: "9198" becomes "+9198", and "+9198" is left as is.
			if (!phoneNo.startsWith("+"))
				phoneNo = "+"+phoneNo;// Adding the + sign to the mobile number
			contactService.makeCall(getActivity(), phoneNo, bandWidthValue,
					BandWidthType.KBPS, this);
			// The dialog stays up until showResponse dismisses it.
			showProgressBar();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * To show Service unavailable message as the network is
	 * not present.
	 */
	private void showServiceUnavailable() {
		String message = getResources().getString(R.string.server_error);
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/*
	 * To show Alert Dialog with a message from the API
	 * response
	 */
	private void showAlertPopUp(String str) {
		try {
			final Dialog infoDialog = new Dialog(getActivity());
			infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infoDialog.setContentView(R.layout.info_popup);
			TextView tv_info = (TextView) infoDialog.findViewById(R.id.tv_info);
			Button bt_ok = (Button) infoDialog.findViewById(R.id.bt_ok);
			tv_info.setText(str);
			infoDialog.setCancelable(true);
			bt_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					infoDialog.dismiss();
				}
			});
			infoDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * To clear the call History from the Local DataBase
	 */
	private void showAlertPopUpClear() {
		try {
			final Dialog confirmClearDialog = new Dialog(getActivity());
			confirmClearDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmClearDialog.setContentView(R.layout.popup_conformation);
			Button conform = (Button) confirmClearDialog.findViewById(R.id.clear_btn);
			Button cancel = (Button) confirmClearDialog.findViewById(R.id.cancel);
			confirmClearDialog.setCancelable(true);
			conform.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rows are deleted first, then the lists are reloaded from the now empty
					// table.
					db.clearTable();// deleting the call history
					updatedCallHistortList();
					confirmClearDialog.dismiss();
				}
			});
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmClearDialog.dismiss();
				}
			});
			confirmClearDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so newly logged calls appear; this also drops any active search
		// filter while the search text stays.
		updatedCallHistortList();
	}

	/**
	 * Function is used for make the some view rest to block click by the user
	 * This can be used when showing the layout and waiting for the response
	 * from the service to a action of the user.
	 */
	private void showProgressBar() {
		// Each call creates a new dialog and overwrites the field; only the latest one can be
		// dismissed.
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 
	 * Function for dismissing the dialog which was shown when making the call
	 */
	private void dismissProgressBar() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void showResponse(RestSingleResponseDto response) {
		try {
			dismissProgressBar();// dismissing the progress dialog
			boolean status = response.getStatus();
			response.getCode();
			String content;
			String param;

			Gson gson = new Gson();
			content = gson.toJson(response.getContent());
			Log.i(TAG, "Get content from make call in compose chat : "
					+ content);
			// Fields are read from the nested nameValuePairs object; if it is missing, the call
			// throws and the server error is shown.
			JSONObject params = new JSONObject(content);
			param = params.getString("nameValuePairs");

			JSONObject callInfo = new JSONObject(param);
			if (status) {
				String callReceivedBy, profilePic, isProfilePicUploaded;

				profilePic = "";
				isProfilePicUploaded = callInfo.getString("isProfilePicUploaded");

				callReceivedBy = callInfo.getString("callReceivedBy");
				// The picture location is read only when the flag is the string "true"; otherwise
				// the path stays empty and no image extra is sent.
				if (isProfilePicUploaded.equals("true")) {
					profilePic = callInfo.getString("originalimagelocation");

				}
				// On success the receiver should receive a call
				// using respective SIP stack
				makeCallUsingSip(callReceivedBy, callerUri, profilePic);
			}
			else {
				// On a false status, the server's "response" text is shown in a dialog.
				showAlertPopUp(callInfo.getString("response"));}
		} catch (Exception e) {
			e.printStackTrace();
			showServiceUnavailable();// API Error

		}

	}
}
