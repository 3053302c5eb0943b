package com.lanvazo.aviv.services;

import android.content.Context;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.dto.RegistrationData;
import com.lanvazo.aviv.dto.VerifyOtp;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.google.gson.Gson;

/**
 * This Service class to verify the entered OTP
 */
public class RegistrationOtpService {

	/**
	 * To verify entered OTP with server
	 *
	 * @return 0 if the request was sent, -1 on error
	 */
	public int verfiyOTP(Context context, String otp, BaseActivity activity) {
		// Only an exception while building or handing off the request gives -1; 0 says nothing of
		// the server's answer.
		try {
			//Create verify object
			VerifyOtp otpVerify = new VerifyOtp();
			otpVerify.setOtp(otp);
			// The device id comes from GlobalVariable here, while resendOTP takes it as a
			// parameter.
			otpVerify.setDeviceId(GlobalVariable.Device_id);
			otpVerify.setMobileNumber(CommonUtils.getMyMobileNumber(AppController.getInstance()));

			//Get otp as JSON object
			String otpReq = new Gson().toJson(otpVerify);
			//Send request to server
			HttpClient httpOperations = new HttpClient();
			httpOperations.sendRequest(context, "https://ws.messaging.example/registration/verifyotp", Method.POST, null, otpReq, activity);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Resend OTP request
	 *
	 * @return 0 if the request was sent, -1 on error
	 */
	public int resendOTP(Context context, String deviceId, BaseActivity activity) {
		try {
			RegistrationData resendOTP=new RegistrationData();
			String mobileNumber = CommonUtils.getMyMobileNumber(AppController.getInstance());
			resendOTP.setMobileNumber(mobileNumber);
			resendOTP.setDeviceId(deviceId);
			// Country values are read from GlobalVariable at call time.
			resendOTP.setCountryCode(GlobalVariable.selected_country_code);
			resendOTP.setCountry(GlobalVariable.selected_country_name);
			//Get JSON object from data
			String otpReq = new Gson().toJson(resendOTP);
			//Send request to server
			HttpClient httpOperations = new HttpClient();
			// Resend uses the same endpoint as VerifyPhoneService.verifyPhoneNumber.
			httpOperations.sendRequest(context, "https://ws.messaging.example/registration/verifymobilenumber", Method.POST, null, otpReq, activity);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
}
