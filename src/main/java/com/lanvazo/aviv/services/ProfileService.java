/*
 * Builds requests about the signed-in customer's profile and passes each one to
 * HttpClient.sendRequest together with the calling fragment. Every method reads the stored mobile
 * number through CommonUtils.getMyMobileNumber. The fetch and picture-delete calls are GETs that
 * append the number to the URL path. The update call puts the number into a Gson-serialized
 * UpdateProfileDto and sends it by POST.
 */
package com.lanvazo.aviv.services;

import android.content.Context;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.dto.UpdateProfileDto;
import com.lanvazo.aviv.fragements.BaseFragment;
import com.lanvazo.aviv.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.HashMap;

public class ProfileService {

	/**
	 * Send request to server to get updated customer data
	 */
	public void getProfileInfo(Context context, BaseFragment fragment) {
		// The map is never filled, so its toString() is always "{}", and that text is what goes
		// into the body argument of this GET.
		HashMap<String, String> params = new HashMap<String, String>();
		String mobileNumber = CommonUtils.getMyMobileNumber(context);
		HttpClient httpOperations = new HttpClient();
		httpOperations.sendRequest(context, "https://ws.messaging.example/customer/profile/" + mobileNumber, Method.GET, null, params.toString(),
				fragment);
	}

	/**
	 * Send request to server to update user info data
	 */
	public void updateProfile(Context context, String firstName, String lastName, String joyStatus, BaseFragment fragment) {
		UpdateProfileDto updateProfile = new UpdateProfileDto();
		String mobileNumber = CommonUtils.getMyMobileNumber(context);
		updateProfile.setFirstName(firstName);
		updateProfile.setLastName(lastName);
		updateProfile.setJoyStatus(joyStatus);
		// The mobile number comes from local storage, not from the caller; the names and joy
		// status are passed through unchecked.
		updateProfile.setMobileNumber(mobileNumber);
		Gson gson = new Gson();
		String updateReq = gson.toJson(updateProfile);
		HttpClient httpOperations = new HttpClient();
		httpOperations.sendRequest(context, "https://ws.messaging.example/customer/update", Method.POST, null, updateReq, fragment);
	}

	/**
	 * Send request to delete profile pic
	 */
	public void deleteProfilePic(Context context, BaseFragment fragment) {
		HashMap<String, String> params = new HashMap<String, String>();
		String mobileNumber = CommonUtils.getMyMobileNumber(context);
		HttpClient httpOperations = new HttpClient();
		// Deletion is requested with a GET, with the number as the last path segment.
		httpOperations.sendRequest(context, "https://ws.messaging.example/customer/deletepic/" + mobileNumber, Method.GET, null, params.toString(),
				fragment);
	}
}
