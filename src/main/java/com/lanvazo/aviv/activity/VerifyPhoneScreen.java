package com.lanvazo.aviv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.sip.SipManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.AppConfiguration;
import com.lanvazo.aviv.services.VerifyPhoneService;
import com.lanvazo.aviv.threads.SyncContacts;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screen that takes the phone number and country. The terms box must be ticked before any request
 * is made. Both the app configuration reply and the verify-number reply come back through
 * showResponse.
 */
public class VerifyPhoneScreen extends BaseActivity {
	private EditText edtCountryName;
	private EditText edtCountryCode;
	private EditText edtMobileNumber;
	private CheckBox chkAgree;
	private TextView tvTermsAndConditions;
	private TextView tvPrivacyPolicy;
	private String deviceId;
	private Button submit;
	private Dialog dialog;
	private ImageView imvCountryFlag;
	private static final String TAG = VerifyPhoneScreen.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_mobile);
		FindViews();

		try {
			// Getting tracker for using google analytics
			AppController.getInstance().setGoogleTracker(TAG);

			// If this throws, deviceId stays null, and null is what gets stored below and later
			// sent with the number.
			deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		GlobalVariable.Device_id = deviceId;
		// This is read right after the layout is inflated. verifyGivenNumber reads the field again
		// before sending.
		GlobalVariable.selected_phone_number = edtMobileNumber.getText().toString();
		edtCountryName.setText(GlobalVariable.selected_country_name);
		edtCountryCode.setText(GlobalVariable.selected_country_code);
		setCountryFlag();

		try {
			// Defining on click listener for Country text view
			edtCountryName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(getApplicationContext(), CountryScreen.class);
					startActivity(in);
					// This screen is closed here. When it is started again, onCreate refills the
					// country fields and flag from GlobalVariable.
					finish();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Defining on click listener for Submit button
		submit.setOnClickListener(new View.OnClickListener() {
			// Checks run in order: terms box, then number length, then country code. Only the
			// first failing check shows a toast. When all pass, the configuration request is sent
			// before the verify request.
			@Override
			public void onClick(View v) {

				// Checking whether check box checked or not. If it checked then
				// proceed to
				// verify mobile number other wise display toast message to
				// select Terms and conditions
				if (chkAgree.isChecked()) {

					// If selected country number is invalid then display toast
					// message
					if (!isValidNumber()) {
						String message = getResources().getString(R.string.invalid_number);
						Toast.makeText(VerifyPhoneScreen.this, message, Toast.LENGTH_SHORT).show();
					}

					// If selected country code is invalid then display toast
					// message
					else if (!isValidCountry()) {
						String message = getResources().getString(R.string.select_country);
						Toast.makeText(VerifyPhoneScreen.this, message, Toast.LENGTH_SHORT).show();
					} else {

						// If mobile number and country is correct then request
						// app configuration from server
						loadAppConfiguration(edtMobileNumber.getText().toString());

						// Proceed with verifying given number
						verifyGivenNumber();
					}
				} else {

					// Displaying toast message if check box does not checked
					String message = getResources().getString(R.string.must_agree_terms);
					Toast.makeText(VerifyPhoneScreen.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * To display Sip stack settings screen
	 */
	@SuppressWarnings("unused")
	private void showSipStack() {
		try {
			Intent intent = new Intent();
			intent.setClass(this, SipStackSettings.class);
			this.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get an Analytics tracker to report app starts & uncaught exceptions etc.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Used to display popup message
	 * 
	 * @param message
	 *            - Message need to display
	 */
	private void showMessagePopup(String message) {
		final Dialog infoDialog = new Dialog(this);
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoDialog.setContentView(R.layout.info_popup);
		TextView tv_info = (TextView) infoDialog.findViewById(R.id.tv_info);
		Button bt_ok = (Button) infoDialog.findViewById(R.id.bt_ok);
		tv_info.setText(message);
		infoDialog.setCancelable(true);
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});
		infoDialog.show();
	}

	/**
	 * Used to find views by their id
	 */
	public void FindViews() {
		edtMobileNumber = (EditText) findViewById(R.id.phone_number);
		edtCountryName = (EditText) findViewById(R.id.country_edt);
		edtCountryCode = (EditText) findViewById(R.id.country_code_edt);
		chkAgree = (CheckBox) findViewById(R.id.chck_agree_conditions);
		imvCountryFlag = (ImageView) findViewById(R.id.imc_country_flag);
		submit = (Button) findViewById(R.id.submit);
		tvTermsAndConditions = (TextView) findViewById(R.id.tv_termsAndConditions);
		tvPrivacyPolicy = (TextView) findViewById(R.id.tv_privacyPolicy);
		tvTermsAndConditions.setOnClickListener(termsAndConditionListener);
		tvPrivacyPolicy.setOnClickListener(privacyListener);
	}

	/**
	 * Used to download selected country flag
	 */
	private void setCountryFlag() {
		// An empty path skips the download and leaves the image set by the layout.
		if (!GlobalVariable.selectedCountryFlag.equals("")) {
			ImageDownloaderTask imageDownloaderTask = new ImageDownloaderTask(imvCountryFlag);
			imageDownloaderTask.execute(GlobalVariable.selectedCountryFlag);
		}
	}

	/**
	 * Used to display alert message to proceed with request for OTP
	 */
	private void showPopupToCont() {
		try {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			String title = getResources().getString(R.string.verify_mobile_alert_header);
			String message = getResources().getString(R.string.verify_mobile_alert);
			myAlertDialog.setTitle(title);
			myAlertDialog.setMessage(message);
			myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					requestOTP();
				}
			});
			myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});

			myAlertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used to open Login OTP screen if login process needed
	 */
	private void openLoginOTPScreen() {
		try {
			Intent next_activity = new Intent(VerifyPhoneScreen.this, LoginOTP.class);
			startActivity(next_activity);
			overridePendingTransition(R.anim.right_in, R.anim.left_out); // Right to
																			// left
																			// animation
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used to check whether country code is valid or not
	 * 
	 * @return Boolean value true if selected country code is valid
	 */
	private boolean isValidCountry() {
		String countryCode = edtCountryCode.getText().toString().trim();
		// Only emptiness is checked. Any non-blank text, including non-digits, passes.
		return countryCode.length() >= 1;
	}

	/**
	 * Used to check whether selected number is valid or not
	 * 
	 * @return Boolean value true if selected number valid
	 */
	private boolean isValidNumber() {
		String number = edtMobileNumber.getText().toString().trim();
		// Needs at least 7 characters after trimming. For example, "123456" fails and "1234567"
		// passes. Digits are not checked.
		return !(number.length() < 7);
	}

	/**
	 * Used to load app configuration from server
	 * 
	 * @param num
	 *            - Selected mobile number
	 */
	private void loadAppConfiguration(String num) {
		AppConfiguration appConfig = new AppConfiguration();
		appConfig.getAllAppConfigurations(VerifyPhoneScreen.this, num, VerifyPhoneScreen.this);
	}

	/**
	 * Used to proceed with request for OTP
	 */
	private void requestOTP() {
		// The request is sent with the progress dialog up. It can only be closed through
		// dismissProgressBar.
		showProgressBar();
		VerifyPhoneService verifyService = new VerifyPhoneService();
		verifyService.requestOTP(VerifyPhoneScreen.this, VerifyPhoneScreen.this);
	}

	/**
	 * Used to display progress bar
	 */
	private void showProgressBar() {
		// Each call replaces the field, so dismissProgressBar can only close the most recently
		// shown dialog.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background, so only the layout's own content is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		// Not cancelable, so back cannot hide it while a request is pending.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Used to dismiss progress bar
	 */
	private void dismissProgressBar() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Used to verify given mobile number
	 */
	private void verifyGivenNumber() {
		// The value 1 is written and then read straight back. The SipManager checks below apply
		// only when the stored value reads as 0.
		MySharedPreference.writeInteger(getApplicationContext(), "sipstackselect", 1);
		GlobalVariable.CURRENT_SIP_STACK = MySharedPreference.readInteger(getApplicationContext(), "sipstackselect",
				GlobalVariable.CURRENT_SIP_STACK);
		if (GlobalVariable.CURRENT_SIP_STACK == 0) {
			// Returning here leaves no progress dialog open, because it is shown only after these
			// checks.
			if (!SipManager.isVoipSupported(this)) {
				showMessagePopup(getResources().getString(R.string.info_voip_not_supported));
				return;
			}
			if (!SipManager.isApiSupported(this)) {
				showMessagePopup(getResources().getString(R.string.info_voip_not_supported));
				return;
			}
		}
		// Re-read at submit time so the latest edit is what gets stored and sent.
		GlobalVariable.selected_phone_number = edtMobileNumber.getText().toString();
		String countryName = edtCountryName.getText().toString();
		showProgressBar();
		VerifyPhoneService verifyService = new VerifyPhoneService();
		verifyService.verifyPhoneNumber(VerifyPhoneScreen.this, GlobalVariable.selected_phone_number, deviceId, countryName,
				GlobalVariable.selected_country_code, VerifyPhoneScreen.this);
	}

	/**
	 * Used to display message if there is any problem in server
	 */
	private void showServiceUnavilable() {
		// The progress dialog is dismissed and the screen closes in finally, even if the toast
		// cannot be shown.
		try {
			String noService = getResources().getString(R.string.server_error);
			Toast.makeText(VerifyPhoneScreen.this, noService, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dismissProgressBar();
			finish();
		}
	}

	/**
	 * Replies are told apart by their response text, ignoring case. Anything other than "App
	 * Configurations" is treated as the verify-number reply. Any exception closes the screen
	 * through showServiceUnavilable.
	 */
	@Override
	public void showResponse(RestSingleResponseDto response) {
		try {
			// Getting response from app configuration service
			if (response.getResponse().equalsIgnoreCase("App Configurations")) {
				// Checking for success of app configuration service
				if (response.getCode() == 611) {
					// 611 is the only success code for configuration. A -1 from
					// updateAppConfigurations, or any other code, closes this screen. On success the
					// progress dialog stays up for the verify reply.
					VerifyPhoneService verifyService = new VerifyPhoneService();
					if (verifyService.updateAppConfigurations(response) == -1) {
						showServiceUnavilable();
					}
				} else {
					showServiceUnavilable();
				}
			}

			// Getting response from verify phone number service
			else {
				// The number and country code are saved before the code is checked, so they are
				// stored even for error codes. Codes not listed below only dismiss the dialog.
				dismissProgressBar();
				int code = response.getCode();

				// Saving phone number and country code in shared preference for
				// future use
				MySharedPreference.writeString(VerifyPhoneScreen.this, "mobilenumber",
						GlobalVariable.selected_phone_number);
				MySharedPreference.writeString(VerifyPhoneScreen.this, "countrycode",
						GlobalVariable.selected_country_code);

				// Ask the user before requesting the OTP
				if (code == 1005) {
					showPopupToCont();
				}

				// Open OTP screen for registration
				else if (code == 2000) {
					openRegistrationOTP();
				}

				// If country code is invalid then display toast message
				else if (code == 1003) {
					String loginError = getResources().getString(R.string.country_code_required);
					Toast.makeText(VerifyPhoneScreen.this, loginError, Toast.LENGTH_LONG).show();
				}

				// If mobile number is invalid then display toast message
				else if (code == 607) {
					String loginError = getResources().getString(R.string.invalid_number);
					Toast.makeText(VerifyPhoneScreen.this, loginError, Toast.LENGTH_LONG).show();
				}

				// If mobile number is missing then display toast message
				else if (code == 1001) {
					String loginError = getResources().getString(R.string.enter_mobile_number);
					Toast.makeText(VerifyPhoneScreen.this, loginError, Toast.LENGTH_LONG).show();
				}

				// Redirect to OTP screen for Login and sync contacts
				else if (code == 2001) {
					// The login OTP screen is opened, and this screen finishes, before the contact
					// sync is started.
					openLoginOTPScreen();
					SyncContacts syncMyContacts = new SyncContacts();
					syncMyContacts.execute();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showServiceUnavilable();
		}
	}

	/**
	 * Used to open screen for OTP for registration process.
	 */
	private void openRegistrationOTP() {
		Intent next_activity = new Intent(VerifyPhoneScreen.this, OtpScreen.class);
		startActivity(next_activity);
		overridePendingTransition(R.anim.right_in, R.anim.left_out); // Right to
																		// left
																		// animation
		finish();
	}

	/**
	 * Used to download country flag from server and set to country flag image
	 * view
	 * 
	 */
	private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * A weak reference, so a download still running does not keep the flag view alive after
		 * the screen closes.
		 */
		private final WeakReference<ImageView> imageViewReference;

		/**
		 * Constructor to set image view to local variable
		 * 
		 * @param imageView
		 *            - Country Flag image view
		 */
		public ImageDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Used to download country flag file
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// Stays null for an empty path or any error. onPostExecute then shows the global
			// placeholder.
			Bitmap bitmap = null;
			try {
				// Getting path of country flag
				String path = params[0];

				// Download only if a path for the country flag is given
				if (!path.equals(""))
					bitmap = downloadBitmap(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Used to set downloaded image to image view
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			try {
				if (isCancelled()) {
					bitmap = null;
				}

				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					// The view may already have been collected if the screen closed during the
					// download.
					if (imageView != null) {

						// If image downloaded from server then setting along
						// with image view otherwise global flag will be set to
						// image view
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.global);
							imageView.setImageDrawable(placeholder);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Download file from server
	 * 
	 * @param url
	 *            - Path of file in server
	 * @return Downloaded bitmap, or null if it could not be downloaded
	 */
	private Bitmap downloadBitmap(String url) {
		HttpURLConnection urlConnection = null;
		Bitmap bitmap = null;
		try {

			// Creating url conncetion
			URL imageUrl = new URL(url);
			urlConnection = (HttpURLConnection) imageUrl.openConnection();

			// If response code of url return success then setting bitmap with
			// input stream provided by HttpURLConnection class
			int statusCode = urlConnection.getResponseCode();
			// Only 200 is accepted. Any other status returns null and the placeholder is shown.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = urlConnection.getInputStream();
				if (inputStream != null) {
					// decodeStream gives null when the data is not a decodable image, which also
					// leads to the placeholder.
					bitmap = BitmapFactory.decodeStream(inputStream);
				}
			}
		} catch (Exception e) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Failures are only logged. The caller gets null rather than an exception.
			Log.w("ImageDownloader", "Error downloading image from " + url);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return bitmap;
	}

	private View.OnClickListener termsAndConditionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent termcondion = new Intent(VerifyPhoneScreen.this, TermsAndConditions.class);
			startActivity(termcondion);
		}
	};

	private View.OnClickListener privacyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent privatepolicy = new Intent(VerifyPhoneScreen.this, PrivatePolicy.class);
			startActivity(privatepolicy);

		}
	};

	@SuppressWarnings("unused")
	private View.OnClickListener sipListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSipStack();
		}
	};
}
