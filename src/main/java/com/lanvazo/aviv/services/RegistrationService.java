package com.lanvazo.aviv.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.dto.BaseDto;
import com.lanvazo.aviv.dto.CustomerData;
import com.lanvazo.aviv.dto.DeviceDetailsDto;
import com.lanvazo.aviv.dto.LoginRequest;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.google.gson.Gson;

/**
 * This Service class to create profile
 */
public class RegistrationService {
    private static final String TAG = RegistrationService.class.getCanonicalName();

    /**
     * To send create profile details to server
     *
     * @return 0 if the request was sent, -1 on error
     */
    public int createProfile(Context context, String firstName, String lastName, String emailId, String profilePic, String joyStatus, BaseActivity activity) {
        // -1 only for an exception before or during the hand-off; a server error still gives 0.
        try {
            //Get stored mobile number
            String mobileNumber = CommonUtils.getMyMobileNumber(context);
            //Set values to customer data object
            CustomerData customer = new CustomerData();
            customer.setFirstName(firstName);
            customer.setLastName(lastName);
            customer.setEmailId(emailId);
            customer.setMobileNumber(mobileNumber);
            customer.setCountryCode(GlobalVariable.selected_country_code);
            customer.setCountry(GlobalVariable.selected_country_name);
            customer.setJoyStatus(joyStatus);
            customer.setDeviceId(GlobalVariable.Device_id);
            customer.setImage(profilePic);
            customer.setTimeZoneId(CommonUtils.getTimeZoneId());
            //Convert above object to json
            String registerReq = new Gson().toJson(customer);
            //Send request to server
            HttpClient httpOperations = new HttpClient();

            httpOperations.sendRequest(context, "https://ws.messaging.example/registration/customer", Method.POST, null, registerReq, activity);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * login request via customer data
     */
    public void login(Context context, BaseActivity activity) {
        try {
            //Get the SIP server password, also used as login password
            GlobalVariable.SIP_SERVER_PASSWORD = CommonUtils.getSipServerPassword();
            //Create login request
            LoginRequest loginReq = new LoginRequest();
            // The login id is GlobalVariable.Login_mobileno, not the number from CommonUtils.
            loginReq.setLogin(GlobalVariable.Login_mobileno);
            // The password was stored in GlobalVariable first, so it stays set even if sending
            // fails.
            loginReq.setPassword(GlobalVariable.SIP_SERVER_PASSWORD);

            //Create JSON object to send.
            String logReq = new Gson().toJson(loginReq);
            //Initiate to send the request
            HttpClient httpOperations = new HttpClient();
            httpOperations.sendRequest(context, "https://ws.messaging.example/registration/login", Method.POST, null, logReq, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update device info to server
     */
    public void UpdateDeviceInfo(Context context, BaseActivity activity) {
        Log.i(TAG, "Update Device info called : ");
        //Get device info to send to server
        DeviceDetailsDto deviceInfo = CommonUtils.getDeviceInfo(context, activity);
        //Convert these details to json
        String deviceInfoReq = new Gson().toJson(deviceInfo);
        // Gson turns a null deviceInfo into the text "null" before this check; nothing is sent in
        // that case.
        if (deviceInfo != null) {
            Log.i(TAG, "Update Device info called not null : ");
            HttpClient httpOperations = new HttpClient();

            //Generate final url
            String myMobileNumber = CommonUtils.getMyMobileNumber(context);
            // No activity is passed, so this call is made without a screen to hand the result to.
            httpOperations.sendRequest(context, "https://ws.messaging.example/deviceDetails/adddeviceDetails/" + myMobileNumber, Method.POST, null, deviceInfoReq);
        }

    }

    /**
     * Validate is filled data is fine or nit
     */
    public BaseDto validateRegistration(Context context, String firstName, String lastName, String emailId) {
        // Fields are checked in the order first name, last name, email, and only the first missing
        // one is reported. Null or empty fails, but whitespace only passes. Failures get code 600
        // and status false, success code 0 and status true.
        BaseDto validateFields = new BaseDto();
        String message;
        if (firstName == null || firstName.equals("")) {
            validateFields.setCode(600);
            validateFields.setStatus(false);
            message = context.getResources().getString(R.string.enter_first_name);
            validateFields.setResponse(message);
        } else if (lastName == null || lastName.equals("")) {
            validateFields.setCode(600);
            validateFields.setStatus(false);
            message = context.getResources().getString(R.string.enter_last_name);
            validateFields.setResponse(message);
        } else if (emailId == null || emailId.equals("")) {
            validateFields.setCode(600);
            validateFields.setStatus(false);
            message = context.getResources().getString(R.string.enter_email);
            validateFields.setResponse(message);
        } else {
            validateFields.setCode(0);
            validateFields.setStatus(true);
            validateFields.setResponse("Success");
        }
        return validateFields;
    }
}
