/*
 * Logs a user in with a mobile number and one-time password, starts the SIP service for one stack
 * setting, and reports device details. It can also request a new password. The returned
 * RestSingleResponseDto only carries local validation or setup errors, while the server's answer
 * reaches base.showResponse through HttpClient. Device details go out without any reply to the
 * caller.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.services.VivaService;
import com.lanvazo.aviv.dto.DeviceDetailsDto;
import com.lanvazo.aviv.dto.LoginRequest;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.google.gson.Gson;

import java.util.HashMap;

public class LoginService {

	private static final String TAG = LoginService.class.getCanonicalName();

	public RestSingleResponseDto Validation(final Context context, String userName, String password, BaseActivity base) {
		RestSingleResponseDto loginResponse = new RestSingleResponseDto();
		try {

			// Only null is refused, with code 603 here and 611 for the password, so an empty
			// string is still sent. These early returns also skip the device-info update at the
			// end.
			if (userName == null) {
				String error = context.getResources().getString(R.string.enter_mobile_number);
				loginResponse.setContent(error);
				loginResponse.setCode(603);
				return loginResponse;
			}
			if (password == null) {
				String error = context.getResources().getString(R.string.enter_otp);
				loginResponse.setContent(error);
				loginResponse.setCode(611);
				return loginResponse;
			}

			LoginRequest loginRequest = new LoginRequest();
			loginRequest.setLogin(userName);
			loginRequest.setPassword(password);

			// Convert loginRequest to json
			String loginReq = new Gson().toJson(loginRequest);

			HttpClient httpOperations = new HttpClient();
			String url = "https://ws.backend.example/registration/otplogin";
			// The SIP service is started right after the request is queued, without waiting for
			// the login reply.
			httpOperations.sendRequest(context, url, Method.POST, null, loginReq, base);

			// start SIP registration service

			if (GlobalVariable.CURRENT_SIP_STACK == 0) {

				Intent vivaServiceIntent = new Intent(context, VivaService.class);
				GlobalVariable.Login_mobileno = userName; // VivaService registers this number as its SIP user
				context.startService(vivaServiceIntent);

			}

		} catch (Exception e) {
			e.printStackTrace();
			String error = context.getResources().getString(R.string.server_error);
			loginResponse.setContent(error);
			loginResponse.setCode(600);
		}
		// Runs after both a queued login and a caught exception, but not after a validation
		// return.
		UpdateDeviceInfo(context,base);
		return loginResponse;
	}

	private void UpdateDeviceInfo(Context ctx,BaseActivity base) {
		Log.i(TAG, "Update Device info called : ");
		// Gson turns a null dto into the text null, so the null check below is what keeps that
		// text from being posted.
		DeviceDetailsDto dto = CommonUtils.getDeviceInfo(ctx,base);

		String deviceInfoReq = new Gson().toJson(dto);

		if (dto != null) {
			Log.i(TAG, "Update Device info called not null : ");
			HttpClient httpOperations = new HttpClient();
			String mymobile = CommonUtils.getMyMobileNumber(ctx);
			String url = "https://ws.backend.example/deviceDetails/adddeviceDetails/" + mymobile;
			httpOperations.sendRequest(ctx, url, Method.POST, null, deviceInfoReq);
		}
	}
	
	
	public RestSingleResponseDto resendOTP(final Context context, BaseActivity base) {
		RestSingleResponseDto loginResponse = new RestSingleResponseDto();
		try {
			
			HashMap<String, String> params = new HashMap<String, String>();
			HttpClient httpOperations = new HttpClient();
			String mymobile = CommonUtils.getMyMobileNumber(context);
			String url = "https://ws.backend.example/registration/login/sendotp/"+mymobile;
			// The empty map goes out as {}, and the returned object is only filled when queuing
			// throws.
			httpOperations.sendRequest(context,url,Method.GET,null,params.toString(), base);
		} catch (Exception e) {
			e.printStackTrace();
			String error = context.getResources().getString(R.string.server_error);
			loginResponse.setContent(error);
			loginResponse.setCode(600);
		}
		return loginResponse;
	}

}
