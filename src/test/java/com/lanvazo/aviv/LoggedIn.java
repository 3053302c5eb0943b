/*
 * Sets up customers through the backend's HTTP API and the phone's preferences, without the
 * onboarding screens. register sends three requests in order: verify the number, confirm it with
 * the OTP the backend issued, then create the customer. as also clears static state left by an
 * earlier test, saves the app configuration through the app's own VerifyPhoneService, and writes
 * the preferences a login leaves behind. call is the plain HTTP helper that both use and that
 * tests call directly.
 */
package com.lanvazo.aviv;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.VerifyPhoneService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.backend.Backend;

/**
 * A logged-in customer without going through the onboarding screens: the customer is made on the backend stand-in
 * the way onboarding makes one (number verified with its OTP, then the customer), and the phone keeps what the app
 * itself saves on the way (VerifyPhoneScreen: the app configuration, the SIP stack, the number and country code;
 * LoginOTP: the login). Then start utils.HomeScreen.
 */
public final class LoggedIn {
    private LoggedIn() {
    }

    /** Makes a customer on the backend only (another person using the app). */
    public static void register(Backend backend, String countryCode, String mobile, String firstName, String lastName)
            throws Exception {
        JsonObject verify = new JsonObject();
        verify.addProperty("mobileNumber", mobile);
        verify.addProperty("countryCode", countryCode);
        // The device id is derived from the number, so each customer gets its own, and a repeated
        // registration sends the same one.
        verify.addProperty("deviceId", "device-" + mobile);
        call(backend, "POST", "/registration/verifymobilenumber", verify);
        JsonObject otp = new JsonObject();
        otp.addProperty("mobileNumber", mobile);
        // The OTP is read from the backend only after the verify request that issues it. With the
        // two requests swapped there would be no OTP to read.
        otp.addProperty("otp", backend.otp(mobile));
        call(backend, "POST", "/registration/verifyotp", otp);
        JsonObject customer = new JsonObject();
        customer.addProperty("firstName", firstName);
        customer.addProperty("lastName", lastName);
        customer.addProperty("emailId", firstName.toLowerCase() + "@example.com");
        customer.addProperty("mobileNumber", mobile);
        customer.addProperty("countryCode", countryCode);
        customer.addProperty("deviceId", "device-" + mobile);
        String reply = call(backend, "POST", "/registration/customer", customer);
        // Only a reply containing "1013" counts as success. Any other reply stops the setup and
        // shows the reply text.
        if (!reply.contains("1013"))
            throw new IllegalStateException("no customer made: " + reply);
    }

    /** Makes the customer and logs in with it on this phone. */
    public static void as(Backend backend, String countryCode, String mobile, String firstName, String lastName)
            throws Exception {
        register(backend, countryCode, mobile, firstName, lastName);
        AppController app = AppController.getInstance();
        // What the process had cached from an earlier test's customer (a new process starts without it).
        GlobalVariable.SIP_SERVER_PASSWORD = "";
        GlobalVariable.Porta_sip_ip = "";
        GlobalVariable.SIP_SERVER_PORT = 0;
        com.lanvazo.aviv.utils.GeneralSettings.PASSWORD = "";
        com.lanvazo.aviv.utils.GeneralSettings.HOST = "";
        com.lanvazo.aviv.utils.GeneralSettings.PORT = 0;
        com.lanvazo.aviv.utils.GeneralSettings.SERVICE = "";
        // The contact list and the profile picture fields are also static, so they would otherwise
        // keep the earlier customer's data.
        com.lanvazo.aviv.fragements.HomeScreen.myContactList = new java.util.ArrayList<>();
        com.lanvazo.aviv.fragements.UserProfile.image_data = null;
        com.lanvazo.aviv.fragements.UserProfile.profileimage = false;
        // The configuration is fetched for this number and passed to the same method the app uses.
        // A result of -1 means it was not saved.
        RestSingleResponseDto config = new Gson().fromJson(call(backend, "GET", "/appconfiguration/" + mobile, null),
                RestSingleResponseDto.class);
        if (new VerifyPhoneService().updateAppConfigurations(config) == -1)
            throw new IllegalStateException("app configuration not saved");
        // Value 1 selects the stack that the settings screen shows as "App SIP stack", while 0 is
        // Android SIP, as AndroidSipTest checks.
        MySharedPreference.writeInteger(app, "sipstackselect", 1);
        MySharedPreference.writeString(app, "mobilenumber", mobile);
        MySharedPreference.writeString(app, "countrycode", countryCode);
        GlobalVariable.Login_mobileno = mobile;
        MySharedPreference.writeBoolean(app, "is_LoggedIn", true);
    }

    /** A request to the backend stand-in as any client makes it; the reply's text. */
    public static String call(Backend backend, String method, String path, JsonObject body) throws Exception {
        // Always connects to loopback on the backend's port, with the path appended as given.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
        c.setRequestMethod(method);
        // With no body, no output stream is opened, so only the request line and headers are sent.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws on an error status here, so a failed request ends the test with
        // an exception rather than returning the error text.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
