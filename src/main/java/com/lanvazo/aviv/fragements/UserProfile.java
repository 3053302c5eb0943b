/*
 * Shows and edits the user's profile (first name, last name, status, email and a circular picture)
 * and keeps it in step with the server and with the header views of the utils HomeScreen class. On
 * creation it fills the fields from locally stored values, then asks ProfileService for the server
 * copy. Replies for both the fetch and the update come back through showResponse, which routes by
 * response code. The save button queues a pending Base64 image upload through Volley when the
 * profileimage flag is set, then sends the name and status update. Several fields are public
 * statics, so they are reachable outside this instance and keep their values across fragment
 * instances.
 */
package com.lanvazo.aviv.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.CropImage;
import com.lanvazo.aviv.activity.RegisterScreen;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.ProfileService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends BaseFragment {

	/**
	 * Used both as the log tag and as the screen name passed to the analytics tracker in
	 * onCreateView.
	 */
	private static final String TAG = UserProfile.class.getCanonicalName();

	private EditText username;
	/**
	 * Spinner made visible when an upload is queued; each Volley callback hides it again.
	 */
	private ProgressBar image_upload;
	private EditText edtUserStatus, edt_emails;
	private EditText edt_lastName;
	/**
	 * An invisible field that takes focus on every resume, so focus lands on it rather than on one
	 * of the profile fields.
	 */
	private EditText edt_focusHolder;
	/**
	 * Request code for the gallery pick; onActivityResult acts only on this code.
	 */
	private static int REQUEST_LOAD_IMAGE = 1;
	/**
	 * Base64 JPEG of the last gallery pick, built in onActivityResult and sent by
	 * updateProfileImage when profileimage is true.
	 */
	public static String encodedImage;
	/**
	 * Circular copy of the picked image, used by updateProfileSuccess to refresh the header; null
	 * until a pick completes.
	 */
	public static Bitmap image_data;
	/**
	 * When true, the save button uploads encodedImage before the text update; both upload
	 * callbacks set it back to false.
	 */
	public static Boolean profileimage = false;
	private ImageView saveProfile;

	/**
	 * Set true by any edit to the name or status fields and reset by updateProfileSuccess after a
	 * confirmed save.
	 */
	public static Boolean profiledetails = false;

	public static ImageView profilepic;

	/**
	 * Blocking progress dialog for the text update; showProgressBar creates it and showResponse
	 * closes it through dismissProgressBar.
	 */
	private Dialog dialog;
	/**
	 * The values sent in updateProfile must still be here when the reply arrives, because
	 * updateProfileSuccess persists them from these fields.
	 */
	private String firstNamed, lastNamed, joyStatus, emailID;
	/**
	 * A separate loading dialog used only by delete_pic.
	 */
	private Dialog dialog_Loading;

	/**
	 * Changes the profile image only when a network is available.
	 */
	private View.OnClickListener profileImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (CommonUtils.isNetworkAvailable(getActivity())) {
				changeProfileImage();
			} else {
				String waringMesss = getResources().getString(R.string.no_network);
				Toast.makeText(getActivity(), waringMesss, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.user_profile, container, false);

		// init binds the views that the listeners below use, so it has to run first;
		// getMyProfileInfo then starts the server fetch, whose reply lands in showResponse.
		init(rootView);
		AppController.getInstance().setGoogleTracker((TAG));
		getMyProfileInfo();

		showProfilePic();
		
		// Tapping the picture opens the crop screen straight away, with no network check.
		profilepic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				changeProfileImage();
			}
		});

		username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any keystroke marks the profile as edited, even if the text ends up unchanged.
				profiledetails = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		edt_lastName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				profiledetails = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		saveProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The image upload is queued before the text update and both run asynchronously,
				// so their replies can arrive in either order.
				if (profileimage) {
					updateProfileImage(encodedImage);
					image_upload.setVisibility(View.VISIBLE);
				}
				// updateProfile runs its own validation and shows a toast when the names are
				// invalid; only with valid names does it show progress and send the request.
				updateProfile();
				
				// go to home screen once the names are valid....
				if (validateName()) {
					// Navigation happens right after the request is queued, not after the server
					// confirms; for example, first name "Ann" with last name "B" passes, while
					// "Al" fails and the screen stays open.
					showHomePage();
				}
			}
		});
		edtUserStatus.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				profiledetails = true;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return rootView;
	}
	
	
	/**
	 * Replaces the content of frame_container with a new HomeScreen fragment and adds the change
	 * to the back stack under "tag", so Back returns to this profile.
	 */
	private void showHomePage(){
		try {
			Fragment fragment = new HomeScreen();

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.frame_container, fragment);

			ft.addToBackStack("tag");

			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so analytics counts the time this fragment is
		// visible.
		GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStart(getActivity());

	}
	
	@Override
	public void onResume() {
		super.onResume();
		requestLayoutFocus();
		showBackBt();
	}
	
	private void showBackBt(){
		try {
			// Refers to the utils HomeScreen class, not the fragment of the same name created in
			// showHomePage.
			com.lanvazo.aviv.utils.HomeScreen.showBackIcon(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void requestLayoutFocus() {
		edt_focusHolder.requestFocus();
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStop(getActivity());

	}

	private void init(View rootView) {

		try {
			username = (EditText) rootView.findViewById(R.id.username_edt);
			edt_lastName = (EditText) rootView.findViewById(R.id.edt_lastName);

			saveProfile = (ImageView) rootView.findViewById(R.id.save_my_profile);
			edtUserStatus = (EditText) rootView.findViewById(R.id.edt_profile_status);
			profilepic = (ImageView) rootView.findViewById(R.id.profilepic);
			edt_focusHolder = (EditText) rootView.findViewById(R.id.edt_focusme);
			image_upload = (ProgressBar) rootView.findViewById(R.id.progress_image);
			edt_emails = (EditText) rootView.findViewById(R.id.email_edt);

			// Long-press and click handling are switched off on the email field; its text is still
			// set by setProfile and setMyprofile.
			edt_emails.setLongClickable(false);
			edt_emails.setClickable(false);

			// Fills the form from cached values, so it shows data before the server reply arrives.
			setProfile();
		} catch (Exception e) {
			// If any lookup fails, the views bound after it stay null.
			e.printStackTrace();
		}

	}
	
	private void setProfile(){
		username.setText(CommonUtils.getFirstName());
		edt_lastName.setText(CommonUtils.getLastName());
		
		edtUserStatus.setText(CommonUtils.getJoyStatus());
		
		edt_emails.setText(CommonUtils.getEmailId());
		
	}

	/**
	 * Get the profile pic and set to the view.
	 */
	public void showProfilePic() {

		// The saved picture's file path is stored under "joyprofilePic"; null means no picture has
		// been saved.
		String joyprofilepic = MySharedPreference.readString(AppController.getContext(),
				"joyprofilePic", null);

		if (joyprofilepic != null) {

			Log.i(TAG, "Profile image available to show in user profile");

			File img = new File(joyprofilepic);

			// decodeFile returns null when the file is missing or unreadable; getCroppedBitmap
			// then catches the failure and hands that null back unchanged.
			Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());

			Bitmap cropimage = getCroppedBitmap(myBitmap);

			Drawable profileDrawable = new BitmapDrawable(cropimage);

			profilepic.setImageDrawable(profileDrawable);

			// The same circular bitmap also goes to the header image, so both places show the same
			// picture.
			com.lanvazo.aviv.utils.HomeScreen.imv_profileImage.setImageBitmap(cropimage);

		} else {
			Log.i(TAG, "No Profile image available to show in user profile");
			// user profile view
			profilepic.setVisibility(View.VISIBLE);

			// header image
			com.lanvazo.aviv.utils.HomeScreen.imv_profileImage.setImageResource(R.drawable.default_profile_img);
		}

	}

	/**
	 * Validating user name.
	 * 
	 * @return false if the names are too short, true otherwise
	 */
	private boolean validateName() {

		boolean validate = true;
		try {
			// The first name needs at least 3 characters after trimming, and the last name at
			// least 1; for example, "  Jo " trims to "Jo" (length 2) and fails.
			if (username.getText().toString().trim().length() <= 2
					|| edt_lastName.getText().toString().trim().length() < 1) {
				validate = false;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return validate;
	}

	private void showProgressBar() {
		try {
			dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog);
			// Not cancelable, so the dialog stays until showResponse dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void dismissProgressBar() {
		try {
			// The guard lets showResponse call this for every reply, including the initial fetch,
			// where no dialog was shown.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updating user's profile info.
	 */
	private void updateProfile() {

		try {
			if (validateName()) {
				firstNamed = username.getText().toString().trim();
				lastNamed = edt_lastName.getText().toString().trim();
				joyStatus = edtUserStatus.getText().toString().trim();

				// default status
				if (joyStatus.length() < 1) {
					// An empty status is replaced by the default text and written back to the
					// field, so the value sent and the value shown agree.
					joyStatus = getResources().getString(R.string.default_status);
					edtUserStatus.setText(joyStatus);
				}

				showProgressBar();
				ProfileService ps = new ProfileService();
				// The fragment passes itself as the callback target; the reply reaches
				// showResponse with code 1701 on success.
				ps.updateProfile(AppController.getInstance(), firstNamed, lastNamed, joyStatus, UserProfile.this);

			} else {
				String message = getResources().getString(R.string.no_valid_name);

				Toast.makeText(AppController.getInstance(), message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updating profile image
	 * 
	 * @param image
	 *            - imaged encoded in base64
	 */
	private void updateProfileImage(String image) {

		try {
			Map<String, String> params = new HashMap<String, String>();

			// The phone number comes from preferences, falling back to
			// GlobalVariable.selected_phone_number, and is appended to the upload path.
			String myNum = MySharedPreference.readString(AppController.getInstance(),
					"mobilenumber", GlobalVariable.selected_phone_number);
			// The request body is a single JSON property, "content", holding the Base64 image.
			params.put("content", image);
			Log.i(TAG, "Profile image on upload " + (image));
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
					"https://ws.service.example/customer/uploadpic/" + myNum, new JSONObject(params),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							try {

								// On success, CropImage.cropped (not the gallery bitmap) is saved
								// under the same key that showProfilePic reads.
								CommonUtils.createDirAndSaveProfPic(CropImage.cropped, "joyprofilePic");

								image_upload.setVisibility(View.GONE);

								profileimage = false;

								Toast.makeText(getActivity(), getResources().getString(R.string.info_saved_success),
										Toast.LENGTH_SHORT).show();

							} catch (Exception e) {
								e.printStackTrace();

							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							VolleyLog.e("Error: ", error.getMessage());

							try {

								// The flag is cleared on error as well, so the next save does not
								// resend this image unless something sets the flag again.
								profileimage = false;

								image_upload.setVisibility(View.GONE);

							}

							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}) {

				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<>();
					headers.put("Content-Type", "application/json; charset=utf-8");
					return headers;
				}
			};

			AppController.getInstance().addToRequestQueue(req);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	// Image from gallery
	
	/**
	 * Show the options for changing profile.
	 */
	private void showOptions() {
		try {
			// The order of the options must match the switch cases: index 0 is the camera, index 1
			// the gallery.
			CharSequence options[] = new CharSequence[] { "Take photo", "From Gallery" };

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setTitle("Choose profile picture");
			alertBuilder.setItems(options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {

					case 0:
						start_camera();
						break;

					case 1:
						select_image();
						break;
					}

				}
			});

			AlertDialog alertMessage = alertBuilder.create();
			alertMessage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To start camera, to capture image.
	 */
	private void start_camera() {
		try {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, 2);
		} catch (Exception e) {

		}
	}

	/**
	 * to select image from My gallery
	 */
	private void select_image() {

		try {

			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			// These extras ask the picker for a square crop of 256 by 256 returned as data; they
			// take effect only if the picking app honours them.
			photoPickerIntent.putExtra("crop", "true");
			photoPickerIntent.putExtra("aspectX", 2);
			photoPickerIntent.putExtra("aspectY", 2);
			photoPickerIntent.putExtra("outputX", 256);
			photoPickerIntent.putExtra("outputY", 256);
			photoPickerIntent.putExtra("noFaceDetection", true);
			photoPickerIntent.putExtra("return-data", true);
			startActivityForResult(photoPickerIntent, REQUEST_LOAD_IMAGE);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Started Activity for changing profile image.
	 */
	private void changeProfileImage() {
		try {
			Intent i = new Intent(getActivity(), CropImage.class);
			// The shared activityname value is set before the launch, so it is already in place
			// when CropImage starts.
			RegisterScreen.activityname = "ProfilePage";
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only successful gallery picks that carry data are handled; any other result is ignored.
		if (requestCode == REQUEST_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// Get the cursor
			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			// Move to first row
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);

			cursor.close();

			// The file is decoded three times: once cropped for the header, once raw for local
			// storage, and once raw for the JPEG upload at quality 100.
			image_data = getCroppedBitmap(BitmapFactory.decodeFile(picturePath));

			CommonUtils.createDirAndSaveProfPic(BitmapFactory.decodeFile(picturePath),
					"joyprofilePic");

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			BitmapFactory.decodeFile(picturePath).compress(Bitmap.CompressFormat.JPEG, 100, stream);
			// Base64.DEFAULT wraps its output with line breaks; the string is sent as-is in the
			// upload body.
			encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

			Log.i(TAG, "Get image in byte array in registration screen : " + encodedImage);

		}

	}

	/**
	 * To get a circular image.
	 * 
	 * @param bitmap
	 *            - android.graphics.bitmap
	 * @return circular image in bitmap format
	 */
	private Bitmap getCroppedBitmap(Bitmap bitmap) {

		Bitmap output = null;

		try {
			// The output has the source's size, and the circle uses half the width as its radius.
			// For a 200x300 image, the circle of radius 100 sits at (100,150), so the top and
			// bottom 50 pixels become transparent.
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);

			canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
			// SRC_IN keeps source pixels only where the circle was painted, so the paint colour
			// serves only as an opaque mask.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, such as a null bitmap, the input is returned uncropped.
			output = bitmap;
		}

		return output;
	}

	/**
	 * To Get user's profile info from server.
	 */
	private void getMyProfileInfo() {
		try {
			ProfileService ps = new ProfileService();
			// The fetch is asynchronous; its reply arrives in showResponse with code 1703.
			ps.getProfileInfo(getActivity(), UserProfile.this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * To Set user's profile.
	 * 
	 * @param userName
	 * 
	 * @param lastName
	 * 
	 * @param emailId
	 * 
	 * @param mobileNumber
	 * 
	 * @param joyStatus
	 */
	private void setMyprofile(String userName, String lastName, String emailId, String mobileNumber, String joyStatus) {
		try {
			username.setText(userName);
			edt_lastName.setText(lastName);
			edt_emails.setText(emailId);

			// A null or empty status falls back to the default text, matching how updateProfile
			// treats an empty status.
			if (joyStatus == null || joyStatus.equals("")) {
				joyStatus = getResources().getString(R.string.default_status);
			}
			edtUserStatus.setText(joyStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * execute delete profile API call
	 */
	private void delete_pic() {

		// Unlike showProgressBar's dialog, this one is cancelable; the success callback dismisses
		// it.
		dialog_Loading = new Dialog(getActivity());
		try {
			dialog_Loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog_Loading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog_Loading.setContentView(R.layout.dialog);
			dialog_Loading.setCancelable(true);
			dialog_Loading.show();

			Map<String, String> params = new HashMap<String, String>();

			String deletePicUrl = "https://ws.service.example/customer/deletepic/"
					+ CommonUtils.getMyMobileNumber(AppController.getContext());

			// A GET request with an empty JSON body; the phone number in the path identifies the
			// account.
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, deletePicUrl, new JSONObject(params),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.i(TAG, "Response for delete profile pic : " + response);
							try {

								// The local file is deleted and the header reset only when
								// "status" equals "true", compared case-insensitively.
								if (response.getString("status").equalsIgnoreCase("true")) {

									profilepic.setVisibility(View.VISIBLE);
									com.lanvazo.aviv.utils.HomeScreen.imv_profileImage.setImageResource(R.drawable.user_img);

									String joyprofilepic = MySharedPreference.readString(AppController.getContext(),
											"joyprofilePic", null);

									// The path is read again from preferences under the same key
									// that showProfilePic uses.
									File file = new File(joyprofilepic);

									file.delete();

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							Log.e(TAG, "CHECK PROFILE PIC" + response);
							dialog_Loading.dismiss();

						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							VolleyLog.e(TAG, "Error: ", error.getMessage());
						}
					}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json; charset=utf-8");
					return headers;
				}
			};

			AppController.getInstance().addToRequestQueue(req);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Show a dialog for deleting the profile picture.
	 */
	private void showAlertProfilepic() {
		try {
			Dialog deletePicDialog = new Dialog(getActivity());
			deletePicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			deletePicDialog.setContentView(R.layout.chageprofilepic);

			Button bt_delete = (Button) deletePicDialog.findViewById(R.id.delete_btn);

			Button bt_cancel = (Button) deletePicDialog.findViewById(R.id.cancel_btn);

			deletePicDialog.setCancelable(true);
			bt_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete request is queued, the dialog closes, and the toast shows at
					// once, before the server replies.
					delete_pic();
					deletePicDialog.dismiss();

					String message = getResources().getString(R.string.profile_image_delete);

					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			});
			bt_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deletePicDialog.dismiss();
				}
			});

			deletePicDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the header and save the updated profile details locally.
	 */
	private void updateProfileSuccess() {

		try {
			if (image_data != null) // no picture picked in this run: the header keeps the saved one
			com.lanvazo.aviv.utils.HomeScreen.imv_profileImage.setImageBitmap(image_data);

			// The header name is shortened with showStringWithLimits using a limit of 15.
			com.lanvazo.aviv.utils.HomeScreen.tv_profileName
			.setText(CommonUtils
					.showStringWithLimits(firstNamed, 15));

			UserProfile.profiledetails = false;

			// Persists the values captured in updateProfile, or those from the last fetch,
			// whichever was set most recently.
			CommonUtils.saveFirstName(firstNamed);
			CommonUtils.saveLastName(lastNamed);
			CommonUtils.saveMyJoyStatus(joyStatus);
			
			Toast.makeText(getActivity(), getResources().getString(R.string.info_saved_success), Toast.LENGTH_SHORT)
			.show();
		} catch (Exception e) {
			e.printStackTrace();
	
		}

	}

	@Override
	public void showResponse(RestSingleResponseDto response) {
		try {

			Log.i(TAG, "Response for user profile is : " + response);

			boolean status = response.getStatus();
			int code = response.getCode();

			// The dialog is dismissed for every reply, whatever its status or code.
			dismissProgressBar();

			if (status) {

				// With status true, code 1701 leads to the save-success path and code 1703 to
				// filling the form; other codes change nothing.
				if (code == 1701) {

					updateProfileSuccess();

				} else if (code == 1703) {

					// The content is re-serialised with Gson and parsed as a JSONObject. getString
					// throws when a key is missing, so a reply without firstName, lastName,
					// emailId or mobileNumber skips setMyprofile through the outer catch.
					String content = new Gson().toJson(response.getContent());
					JSONObject object = new JSONObject(content);
					String firstName = object.getString("firstName");

					// Keeps firstNamed and lastNamed in line with the server, so a later
					// updateProfileSuccess persists current values.
					firstNamed = firstName;

					Log.i(TAG, "Response for the getting my profile is first name " + firstName);

					String lastName = object.getString("lastName");

					lastNamed = lastName;

					String emailIds = object.getString("emailId");
					String mobileNumber = object.getString("mobileNumber");
					String joyStatus = AppController.getContext().getResources().getString(R.string.default_status);

					// joyStatus alone is optional; when absent, the default status text is used.
					if (object.has("joyStatus")) {
						joyStatus = object.getString("joyStatus");

					}

					setMyprofile(firstName, lastName, emailIds, mobileNumber, joyStatus);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
