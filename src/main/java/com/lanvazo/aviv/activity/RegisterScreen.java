/*
 * Collects a new user's name, last name, email, status and profile picture, validates them through
 * RegistrationService and submits the profile, then drives the rest of sign-up from the single
 * showResponse callback. Each server call passes this activity as its listener and shows a
 * non-cancelable progress dialog, which showResponse dismisses before branching on the reply's
 * code and text. The steps run in order: profile creation, then app configurations loaded for the
 * user's own number, then saving the cropped picture and SIP login, and finally storing the
 * session id and opening HomeScreen. State is shared through static fields here and in
 * GlobalVariable, CropImage and shared preferences.
 */
package com.lanvazo.aviv.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.services.VivaService;
import com.lanvazo.aviv.dto.BaseDto;
import com.lanvazo.aviv.dto.LoginResponse;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.AppConfiguration;
import com.lanvazo.aviv.services.RegistrationService;
import com.lanvazo.aviv.services.VerifyPhoneService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.HomeScreen;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.lanvazo.aviv.utils.SessionPreference;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class RegisterScreen extends BaseActivity {

	private EditText email, userName;
	private TextView lastName, tvJoyStatus;
	private String emailStr, userNameStr, lastNameStr;
	/**
	 * Request code checked in onActivityResult; only a result with this code, RESULT_OK and
	 * non-null data is handled there.
	 */
	private static int REQUEST_LOAD_IMAGE = 1;
	/**
	 * Public and static, so it holds the view of whichever instance last ran FindViews.
	 */
	public static ImageView editProfilePicImg;

	private Dialog dialog;
	private static final String TAG = RegisterScreen.class.getCanonicalName();
	private ImageView imvSaveProfile;
	/**
	 * Base64 text of the picked picture as JPEG, set in onActivityResult and sent by
	 * createProfile; it stays null until something assigns it.
	 */
	public static String uploadImage;

	public static String activityname; // static string to pass to Crop Image

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_screen);
		FindViews();
		setGoogleTracker();
		editProfilePicImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(RegisterScreen.this, CropImage.class);
				activityname = "Registration";
				RegisterScreen.this.startActivity(i);

            }
		});
		imvSaveProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createProfile();
			}
		});
	}

	private void setGoogleTracker()
	{
		try
		{
			// Reports a screen view under the canonical class name; any analytics failure is
			// printed and ignored so it cannot stop onCreate.
			Tracker t = ((AppController) this.getApplication()).getTracker(
					AppController.TrackerName.APP_TRACKER);
			t.setScreenName(TAG);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void FindViews() {
		email = (EditText) findViewById(R.id.email_edt);
		userName = (EditText) findViewById(R.id.username_edt);
		lastName = (EditText) findViewById(R.id.lastname_edt);
		tvJoyStatus = (EditText) findViewById(R.id.edt_profile_status);
		editProfilePicImg = (ImageView) findViewById(R.id.edit_profile_pic_img);
		imvSaveProfile = (ImageView) findViewById(R.id.imv_save_profile);
	}

	private void createProfile() {
		// The SIP password is refreshed here and again in registerWithSipandLogin before being
		// saved to preferences.
		GlobalVariable.SIP_SERVER_PASSWORD = CommonUtils.getSipServerPassword();
		emailStr = email.getText().toString().trim();
		userNameStr = userName.getText().toString().trim();
		lastNameStr = lastName.getText().toString().trim();
		String status = tvJoyStatus.getText().toString().trim();
		RegistrationService registerService = new RegistrationService();
		// Validation runs first; a failing dto shows its response text as a toast and nothing is
		// sent.
		BaseDto dto = registerService.validateRegistration(this, userNameStr, lastNameStr, emailStr);

		if (!dto.getStatus()) {
			Toast.makeText(this, dto.getResponse(), Toast.LENGTH_SHORT).show();
		} else {
			// A -1 return is treated as the service being unavailable; any other value means a
			// reply will come to showResponse, so device info is sent and the progress dialog
			// waits for it.
			if (registerService.createProfile(this, userNameStr, lastNameStr, emailStr, uploadImage, status, this) == -1) {
				showServiceUnavailable();
			} else {
				registerService.UpdateDeviceInfo(this, this);
				showProgressBar();
			}
		}
	}

	private void showServiceUnavailable() {
		String message = getResources().getString(R.string.server_error);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	private void login()
	{
		String picname = "joyprofilePic";
		// Stores the bitmap held in CropImage.cropped under the fixed name joyprofilePic before
		// sign-in; createDirectoryAndSaveFile also records its path in preferences.
		RegisterScreen.createDirectoryAndSaveFile(CropImage.cropped, picname);
		registerWithSipandLogin();
	}

	private void showProgressBar()
	{
		dialog = new Dialog(RegisterScreen.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background, so only the dialog layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		// Not cancelable, so the user cannot close it; only dismissProgressBar, called at the top
		// of showResponse, closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void dismissProgressBar() {
		// Guards against a dialog never created or already closed, since showResponse calls this
		// for every reply.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 *  For SIP client registration and signing in. 
	 */
	private void registerWithSipandLogin() 
	{
		try
		{
			// VivaService is started only when the current SIP stack value is 0.
			if(GlobalVariable.CURRENT_SIP_STACK == 0)
				startService(new Intent(this, VivaService.class));

			GlobalVariable.Login_mobileno = GlobalVariable.selected_phone_number;
			GlobalVariable.SIP_SERVER_PASSWORD = CommonUtils.getSipServerPassword();
			
			/**
			 * Save the details to my local shared preference
			 */
			MySharedPreference.writeString(getApplicationContext(), "mobilenumber", GlobalVariable.Login_mobileno);
			MySharedPreference.writeString(getApplicationContext(), "password", GlobalVariable.SIP_SERVER_PASSWORD);
			// is_LoggedIn is written before the login reply arrives; openHomeScreen writes it
			// again once a session id is received.
			MySharedPreference.writeBoolean(getApplicationContext(), "is_LoggedIn", true);
			
			RegistrationService registrationService = new RegistrationService();
			// The login reply comes back through showResponse, where code 605 opens the home
			// screen.
			registrationService.login(this, this);
			showProgressBar();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void openHomeScreen() {

		try {
			// A failure writing this flag is printed and ignored so navigation still goes ahead.
			MySharedPreference.writeBoolean(AppController.getInstance(), "isfirstreg",true);
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG,"session id for this session : " + GlobalVariable.Session_id);
		// Concatenating with an empty string stores the session id as text whatever its type.
		SessionPreference.setSessionId(getApplicationContext(),""+GlobalVariable.Session_id);
		Log.d("pref_sess", SessionPreference.getSessionId(getApplicationContext()));
		MySharedPreference.writeBoolean(getApplicationContext(), "is_LoggedIn", true);
		Intent next_activity = new Intent(this, HomeScreen.class);
		startActivity(next_activity);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		// Finishing removes this screen from the back stack, so Back from HomeScreen does not
		// return here.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// Resolves the picked content Uri to a file path through the MediaStore DATA column,
			// reading only the first row.
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			new BitmapDrawable(
					BitmapFactory.decodeFile(picturePath));
			editProfilePicImg.setImageResource(R.drawable.app_logo);

			// for saving
			getCroppedBitmap(BitmapFactory.decodeFile(picturePath));
			String picname = "joyprofilePic";
			// The file under the JoyChat folder is overwritten with the newly picked image.
			createDirectoryAndSaveFile(BitmapFactory.decodeFile(picturePath), picname);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 100 keeps the JPEG at full quality; Base64.DEFAULT wraps the text with line
			// breaks, and the result is kept in uploadImage for createProfile.
			BitmapFactory.decodeFile(picturePath)
					.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			uploadImage = Base64.encodeToString(stream.toByteArray(),
					Base64.DEFAULT);
			Log.i(TAG, "Get image in byte array in registration screen : "
					+ uploadImage);
		}
	}

	/**
	 * For loading application configurations to share preference
	 * @param number
	 */
	private void loadAppConfiguration(String number)
	{
		AppConfiguration appConfig = new AppConfiguration();
		// Passing this as listener routes the reply to showResponse, whose App Configurations
		// branch checks for code 611.
		appConfig.getAllAppConfigurations(this, number, this);
	}

	/**
	 * Returns a circular crop: a filled circle is drawn, then SRC_IN keeps source pixels only
	 * where the circle is opaque. For a 100x100 bitmap the circle has centre (50,50) and radius
	 * 50, so the four corners become transparent. On any exception the input bitmap is returned
	 * unchanged.
	 */
	public Bitmap getCroppedBitmap(Bitmap bitmap) {
		Bitmap output = bitmap;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			paint.setAntiAlias(true);
			// Clears the new canvas to fully transparent so pixels outside the circle stay empty.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,bitmap.getWidth() / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}
		return output;
	}


	public static void createDirectoryAndSaveFile(Bitmap imageToSave, String fileName) {

		// Files go in a JoyChat folder at the root of external storage, created with any missing
		// parents.
		File direct = new File(Environment.getExternalStorageDirectory() + "/JoyChat");
		if (!direct.exists()) {
			direct.mkdirs();
		}

		File file = new File(direct, fileName);
		// An older file with the same name is deleted so the new write replaces it.
		if (file.exists()) {
			file.delete();
		}

		// Try-with-resources closes the stream even when compress throws; on any exception the
		// preference below is not updated.
		try (FileOutputStream out = new FileOutputStream(file)) {
			imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			
			// The full file path is stored under the joyprofilePic key.
			MySharedPreference.writeString(AppController.getContext(), "joyprofilePic",String.valueOf(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showServerErrorAndFinish()
	{
		try
		{
			String noService = getResources().getString(R.string.server_error);
			Toast.makeText(this, noService, Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// finally makes the screen close even if the toast cannot be shown.
			finish();
		}
	}

	/**
	 * Callback method for WebService Response.
	 */
	@Override
	public void showResponse(RestSingleResponseDto response) {

		// Dismissed first because every reply ends the current wait, whatever its code.
		dismissProgressBar();
		try {
			int code = response.getCode();
			String res = response.getResponse();

			// Configuration replies are recognised by their response text, not their code; any
			// code other than 611 in such a reply is treated as a server error and closes the
			// screen.
			if (res.equalsIgnoreCase("App Configurations")) // if the response is for app configs.
			{
				if (code == 611) 
				{
					VerifyPhoneService verifyService = new VerifyPhoneService();
					// A -1 result ends registration with the server error; any other value goes on
					// to login.
					if (verifyService.updateAppConfigurations(response) == -1) 
					{
						showServerErrorAndFinish();
					} 
					else 
					{
						login();
					}
				} else {
					showServerErrorAndFinish();
				}
			} 
			else if(code == 1013)
			{
				// 1013 starts the configuration load for the user's own number, whose reply is
				// handled by the branch above.
				loadAppConfiguration(CommonUtils.getMyMobileNumber(this));
			}
			else if(code == 605)
			{
				// Code 605 carries this login's session id; it opens the home screen and finishes this one.
				GlobalVariable.Session_id = new Gson().fromJson(new Gson().toJson(response.getContent()), LoginResponse.class).getSession_id();
				openHomeScreen();
			}
			else
			{
				// Any other code shows the server's response text as it is.
				Toast.makeText(this, res, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// A null response text or a failed Gson conversion lands here and is reported as the
			// service being unavailable.
			e.printStackTrace();
			showServiceUnavailable();
		}
	}
}
