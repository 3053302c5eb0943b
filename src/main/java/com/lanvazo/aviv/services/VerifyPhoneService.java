/*
 * Handles the phone-verification step of sign-up and stores the connection settings the server
 * returns. verifyPhoneNumber checks its inputs, then POSTs a RegistrationData JSON body along with
 * the activity; its returned DTO carries only local validation or exception results.
 * updateAppConfigurations reads the ejabberd and SIP host, port, password and service fields from
 * a response's content, decodes most of them with CommonUtils.decodeValue and writes them to
 * shared preferences. requestOTP asks the server by GET to send an OTP for the stored mobile
 * number.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.dto.RegistrationData;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This Service class to verify given mobile number and get app configuration details
 */
public class VerifyPhoneService {

    private static final String TAG = VerifyPhoneService.class.getCanonicalName();

    /**
     * To send verify the given number to server
     */
    public RestSingleResponseDto verifyPhoneNumber(Context context, String mobileNumber, String deviceId, String country, String countryCode, BaseActivity activity) {
        RestSingleResponseDto verifyResponse = new RestSingleResponseDto();
        try {
            String errorMessage;
            // Only null is rejected here; an empty mobile number or country code passes through
            // and is sent. Code 603 marks a missing number.
            if (mobileNumber == null) {
                errorMessage = context.getResources().getString(R.string.enter_mobile_number);
                verifyResponse.setContent(errorMessage);
                verifyResponse.setCode(603);
            } else if (countryCode == null) {
                errorMessage = context.getResources().getString(R.string.country_code_required);
                verifyResponse.setContent(errorMessage);
                // Code 1003 marks a missing country code; country and deviceId are not checked at
                // all.
                verifyResponse.setCode(1003);
            } else {
                RegistrationData verifyMobileRequest = new RegistrationData();
                verifyMobileRequest.setMobileNumber(mobileNumber);
                verifyMobileRequest.setCountry(country);
                verifyMobileRequest.setCountryCode(countryCode);
                verifyMobileRequest.setDeviceId(deviceId);
                //Get JSON object from above data
                String verifyNumberReq = new Gson().toJson(verifyMobileRequest);
                //Send request to server
                HttpClient httpOperations = new HttpClient();
                // When the request is sent, no code or content is set on verifyResponse, so the
                // caller gets the DTO as constructed.
                httpOperations.sendRequest(context, "https://ws.messaging.example/registration/verifymobilenumber", Method.POST, null, verifyNumberReq, activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
            String error = context.getResources().getString(R.string.server_error);
            verifyResponse.setContent(error);
            // Code 600 with the server_error text covers any exception while building or sending
            // the request.
            verifyResponse.setCode(600);
        }
        return verifyResponse;
    }

    /**
     * To update the app configurations coming from server to local
     *
     * @return 0 on success, -1 on error
     */
    public int updateAppConfigurations(RestSingleResponseDto response) {
        try {
            //Converting this data to JSONObject
            String content = new Gson().toJson(response.getContent());
            JSONObject object = new JSONObject(content);
            //Save these values to Shared Preferences
            String ejabberdDecodedhost, ejabberdEncodedHost;
            String ejabberdDecodedPassword, ejabberdEncodedPassword;
            String ejabberdDecodedService, ejabberdEncodedService;

            int ejabberdPort;
            // All fields are read and decoded before any preference is written, so a missing key
            // or wrong type throws JSONException here and the method returns -1 without touching
            // stored settings.
            ejabberdEncodedHost = object.getString("ejabberdHost");
            ejabberdDecodedhost = CommonUtils.decodeValue(ejabberdEncodedHost);
            // getInt also accepts a numeric string, converting it; any other value throws.
            ejabberdPort = object.getInt("ejabberdPort");
            ejabberdEncodedPassword = object.getString("ejabberdPassword");
            ejabberdDecodedPassword = CommonUtils.decodeValue(ejabberdEncodedPassword);
            ejabberdEncodedService = object.getString("ejabberdServiceName");
            ejabberdDecodedService = CommonUtils.decodeValue(ejabberdEncodedService);

            String sipLogin;
            String sipServerEncodedIp, sipServerDecodedIp;
            int sipServerPort;
            String sipServerEncodedPassword, sipServerDecodedPassword;

            // The SIP account ID is the one value stored without passing through decodeValue.
            sipLogin = object.getString("sipAccountId");
            sipServerEncodedIp = object.getString("sipAddress");
            sipServerDecodedIp = CommonUtils.decodeValue(sipServerEncodedIp);
            sipServerPort = object.getInt("sipPort");
            sipServerEncodedPassword = object.getString("sipPassword");
            sipServerDecodedPassword = CommonUtils.decodeValue(sipServerEncodedPassword);



            // Host, port, service name, SIP address, SIP port and login are logged at debug level;
            // the two passwords are not.
            Log.d(TAG, "Get ejabberd decoded host address : " + ejabberdDecodedhost);
            Log.d(TAG, "Get ejabberd port address : " + ejabberdPort);
            Log.d(TAG, "Get ejabberd decoded Service : " + ejabberdDecodedService);

            Log.d(TAG, "Get Sip server decoded IP address : " + sipServerDecodedIp);
            Log.d(TAG, "Get Sip server port address : " + sipServerPort);
            Log.d(TAG, "Get Sip server Login ID : " + sipLogin);

            //****************** Ejabberd Configuration *********************/
            //Save data regarding to ejabberd
            MySharedPreference.writeString(AppController.getInstance(), "ejabberdHost", ejabberdDecodedhost.trim());
            MySharedPreference.writeInteger(AppController.getInstance(), "ejabberdPort", ejabberdPort);
            MySharedPreference.writeString(AppController.getInstance(), "ejabberdPassword", ejabberdDecodedPassword.trim());
            // Stored under "ejabberdService", not the JSON key ejabberdServiceName; string values
            // are trimmed of surrounding whitespace before saving.
            MySharedPreference.writeString(AppController.getInstance(), "ejabberdService", ejabberdDecodedService.trim());

            //****************** SIP Configuration *********************/
            MySharedPreference.writeString(AppController.getInstance(), "sipLoginId", sipLogin.trim());
            // SIP keys are renamed too: sipAccountId is saved as "sipLoginId", sipAddress as
            // "sipserverIp" and sipPort as "sipserverPort".
            MySharedPreference.writeString(AppController.getInstance(), "sipserverIp", sipServerDecodedIp.trim());
            MySharedPreference.writeInteger(AppController.getInstance(), "sipserverPort", sipServerPort);
            MySharedPreference.writeString(AppController.getInstance(), "sipPassword", sipServerDecodedPassword.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // Reached only after all eight preferences have been written.
        return 0;
    }

    /**
     * Request OTP from server
     */
    public void requestOTP(Context context, BaseActivity activity) {
        Log.i(TAG, "Request OTP for login in verify phone screen ");
        //Get mobile number
        String mobileNumber = CommonUtils.getMyMobileNumber(AppController.getInstance());
        // The number travels in the URL path; the empty map's toString(), "{}", is passed as the
        // body argument.
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient httpOperations = new HttpClient();
        //Send request
        httpOperations.sendRequest(context, "https://ws.messaging.example/registration/login/sendotp/" + mobileNumber, Method.GET, null, params.toString(), activity);
    }
}
