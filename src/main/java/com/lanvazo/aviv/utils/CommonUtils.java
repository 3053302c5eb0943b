/*
 * Static helpers for a client that keeps XMPP (ejabberd) and SIP connection settings, user profile
 * values and a profile picture, and gathers device and contact details. Server-setting getters use
 * static fields in GeneralSettings and GlobalVariable as a cache that is filled from
 * MySharedPreference on first read. getFormattedSipAddress and formCallUriGivenNumber build call
 * addresses from getSipServerAddress. getDeviceInfoArray and getDeviceInfo call the same private
 * helpers and differ only in returning an array or a DeviceDetailsDto. Most methods catch every
 * exception, print the stack trace and return a fallback such as "", 0, false, null or their own
 * input, so callers must treat those values as possible failures.
 */
package com.lanvazo.aviv.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.lanvazo.aviv.dto.DeviceDetailsDto;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CommonUtils {

    /**
     * Log tag for every Log call in this class, taken from the class's fully qualified name.
     */
    private static final String TAG = CommonUtils.class.getCanonicalName();
    /**
     * Fixed absolute path. It is not built from Environment.getExternalStorageDirectory the way
     * createDirAndSaveProfPic builds its folder, although both use a JoyChat folder name.
     */
    public static final String DOWNLOADED_APK_PATH = "/sdcard/JoyChat/Joy.apk";

    /**
     * Sets the normal font.
     *
     * @param textHeader the view to apply the normal font to
     */
    public static void setNormalFont(TextView textHeader, Context context) {
        try {
            // The typeface is loaded again from assets on every call and is not cached. If the
            // asset is missing, createFromAsset throws, and the catch leaves the view with its
            // current typeface.
            Typeface tf = Typeface.createFromAsset(context.getResources()
                    .getAssets(), "fonts/helvetica.otf");
            textHeader.setTypeface(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this method is to return the Current date
     * and time
     *
     * @return
     */
    public static String getCurrentDateTime() {
        // java.sql.Date still carries the full millisecond value, so the hours and minutes below
        // show the current time and not midnight.
        Date dt = new Date(System.currentTimeMillis());
        // The pattern uses a 12-hour clock with a marker, so 14:05 prints as "02:05 PM", and the
        // marker text follows the default locale. A new formatter is made per call, so no
        // SimpleDateFormat instance is shared between threads.
        Format formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        return formatter.format(dt);
    }

    /**
     * this method is to find whether networkis
     * available or not
     *
     * @return
     */

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode. The null check makes that case return false, and isConnected also returns
        // false for a network that is still connecting.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sets the bold font.
     *
     * @param textHeader the view to apply the bold font to
     */
    public static void setBoldFont(TextView textHeader, Context context) {
        try {
            // Same pattern as setNormalFont but with the heavier font asset. A missing asset or a
            // null view ends in the catch, and the view is left unchanged.
            Typeface tf = Typeface.createFromAsset(
                    context.getResources().getAssets(),
                    "fonts/helveticablk.otf");
            textHeader.setTypeface(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for as many running-service entries as the system will
            // report.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The match is on the fully qualified class name only, so the method returns on
                // the first entry whose component class has that name.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both when no entry matches and when the lookup throws, so a failure reads the
        // same as "not running".
        return false;
    }

    public static boolean validatePassword(String password) {
        try {
            // The lookahead requires at least one digit anywhere, and .{5,10} bounds the length.
            // For example, "abc12" passes, "abcdef" fails for having no digit, and "ab1" fails for
            // being too short.
            String PASSWORD_PATTERN = "((?=.*\\d).{5,10})";
            Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
            // matches() tests the whole input, so "abc123456789" fails on length even though a 5
            // to 10 character part of it would fit.
            Matcher matcher = pattern.matcher(password);
            return matcher.matches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * function to return display Name
     *
     * @param phoneNumber the phone number to look up
     * @return the contact's display name, or the given number if the lookup could not run
     */
    public static String getDisplayName(Context context, String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            // Uri.encode escapes characters such as '+' and spaces, so the number arrives intact
            // as one path segment of the filter URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] proj = new String[]{ContactsContract.Data.DISPLAY_NAME};
            Cursor cursor = cr.query(uri, proj, null, null, null);

            if (cursor != null) {
                String displayName = null;
                if (cursor.moveToFirst()) {
                    // When several contacts share the number, only the first row's name is used.
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                // Once the query returns a cursor, the result is whatever the cursor held. A
                // cursor with no rows leaves displayName null, and null is returned instead of the
                // number.
                phoneNumber = displayName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The input number comes back unchanged only when the query returned no cursor or an
        // exception was thrown before the assignment.
        return phoneNumber;
    }

    public static String showStringWithLimits(String text, int maxLength) {
        try {
            // Strings longer than maxLength are cut to maxLength characters and get "...", so
            // "Jonathan" with 4 gives "Jona...", which is maxLength + 3 characters. A null string
            // or a negative maxLength falls to the catch, and the input is returned as given.
            if (text.length() > maxLength) {
                text = text.substring(0, Math.min(text.length(), maxLength));
                text = text + "...";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String splitLargeString(String text) {
        try {
            int maxLength = 10;
            // Same cut as showStringWithLimits with a fixed limit of 10. For example, "Alexandrina
            // Smith" (17 characters) becomes "Alexandrin...", which is 13 characters. A null text
            // throws in length(), and the catch returns null.
            if (text.length() > maxLength) {
                text = text.substring(0, Math.min(text.length(), maxLength));
                text = text + "...";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * The save and get methods for first name, last name, email and status pair up by preference
     * key. A value saved here is read back by getFirstName only while both methods use the same
     * key string.
     */
    public static void saveFirstName(String firstName) {
        try {
            MySharedPreference.writeString(AppController.getContext(), "myfirstname", firstName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveLastName(String lastName) {
        try {
            MySharedPreference.writeString(AppController.getContext(), "mylastname", lastName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveEmailId(String emailId) {
        try {
            MySharedPreference.writeString(AppController.getContext(), "emailadress", emailId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveMyJoyStatus(String joyStatus) {
        try {
            MySharedPreference.writeString(AppController.getContext(), "myjoystatus", joyStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFirstName() {
        String firstName = "";
        try {
            // An absent key yields the "" default, and so does any exception, so callers cannot
            // tell "never saved" from a read failure.
            firstName = MySharedPreference.readString(AppController.getContext(), "myfirstname", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstName;
    }

    public static String getLastName() {
        String lastName = "";
        try {
            lastName = MySharedPreference.readString(AppController.getContext(), "mylastname", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastName;
    }

    public static String getEmailId() {
        String emailId = "";
        try {
            emailId = MySharedPreference.readString(AppController.getContext(), "emailadress", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emailId;
    }

    public static String getJoyStatus() {
        String joyStatus = "";
        try {
            joyStatus = MySharedPreference.readString(AppController.getContext(), "myjoystatus", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return joyStatus;
    }

    public static void createDirAndSaveProfPic(Bitmap imageToSave, String fileNAme) {
        // The folder sits under the external storage root, so writing to it needs storage
        // permission on the API levels that require it.
        File direct = new File(Environment.getExternalStorageDirectory() + "/JoyChat");

        if (!direct.exists()) {
            // The result of mkdirs is not checked. If the folder cannot be made, the
            // FileOutputStream constructor below throws, the catch ends the call, and no path is
            // recorded.
            direct.mkdirs();
        }

        File file = new File(direct, fileNAme);
        if (file.exists()) {
            // A file with the same name is removed before writing, so the new picture takes its
            // place.
            file.delete();
        }
        // try-with-resources closes the stream on both the success and the failure path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is written as JPEG at quality 100. JPEG has no alpha channel, so any
            // transparency in the bitmap is not kept.
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();

            // The path is recorded only after the write succeeds, so isMyPicShown turns
            // true only once a picture has been saved.
            MySharedPreference.writeString(AppController.getContext(), "joyprofilePic", String.valueOf(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMyPicShown() {
        try {
            // A null default separates "never saved" from any stored path. Only the presence of a
            // path is checked, not whether the file still exists.
            String joyprofilepic = MySharedPreference.readString(AppController.getContext(), "joyprofilePic", null);
            if (joyprofilepic != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getApiLevel() {
        int apiLevel = 0;
        try {
            // SDK_INT is a static constant of the running platform, so 0 can come back only from
            // the catch.
            apiLevel = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiLevel;
    }

    public static String getTimeZoneId() {
        // Returns the device's default zone ID, such as "Europe/Berlin". Each call also writes it
        // to the info log.
        final TimeZone tz = TimeZone.getDefault();
        String id = tz.getID();
        Log.i(TAG, "Get Time zone id " + id);
        return id;
    }

    public static String decodeValue(String value) {
        try {
            // Base64.DEFAULT accepts padded input with line breaks. Input that is not valid Base64
            // makes decode throw IllegalArgumentException, and a null value throws as well.
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            value = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the original argument is returned as given, so the caller gets back the
        // encoded text, or null for null input.
        return value;
    }

    public static String getEjabberdPassword() {
        // An empty static field means "not loaded yet", so the preference is read only then. If
        // the stored value is also empty, the preference is read again on every call. A value
        // already cached is not refreshed when the preference changes later.
        if (GeneralSettings.PASSWORD.equals("")) {
            GeneralSettings.PASSWORD = MySharedPreference.readString(AppController.getInstance(), "ejabberdPassword", "");
        }
        return GeneralSettings.PASSWORD;
    }

    public static int getEjabberdPort() {
        if (GeneralSettings.PORT == 0) {
            // Zero is the "not loaded" marker for the port. When no port was stored, 5222 is used
            // and cached.
            GeneralSettings.PORT = MySharedPreference.readInteger(AppController.getInstance(), "ejabberdPort", 5222);
        }
        return GeneralSettings.PORT;
    }

    public static String getEjabberdHost() {
        if (GeneralSettings.HOST.equals("")) {
            // Same lazy rule as getEjabberdPassword, using the ejabberdHost preference key.
            GeneralSettings.HOST = MySharedPreference.readString(AppController.getInstance(), "ejabberdHost", "");
        }
        return GeneralSettings.HOST;
    }

    public static String getEjabberdService() {
        if (GeneralSettings.SERVICE.equals("")) {
            // Same lazy rule as getEjabberdPassword, using the ejabberdService preference key.
            GeneralSettings.SERVICE = MySharedPreference.readString(AppController.getInstance(), "ejabberdService", "");
        }
        return GeneralSettings.SERVICE;
    }

    public static String getSipServerAddress() {
        if (GlobalVariable.Porta_sip_ip.equals("")) {
            // Same lazy rule as the ejabberd getters, with the cache held in GlobalVariable
            // instead of GeneralSettings.
            GlobalVariable.Porta_sip_ip = MySharedPreference.readString(AppController.getInstance(), "sipserverIp", "");
        }
        return GlobalVariable.Porta_sip_ip;
    }

    public static int getSipServerPort() {
        if (GlobalVariable.SIP_SERVER_PORT == 0) {
            // With no stored SIP port, 5060 is used. Once loaded, it stays cached for later calls.
            GlobalVariable.SIP_SERVER_PORT = MySharedPreference.readInteger(AppController.getInstance(), "sipserverPort", 5060);
        }
        return GlobalVariable.SIP_SERVER_PORT;
    }

    public static String getSipServerPassword() {
        if (GlobalVariable.SIP_SERVER_PASSWORD.equals("")) {
            // Same lazy rule as getSipServerAddress, using the sipPassword preference key.
            GlobalVariable.SIP_SERVER_PASSWORD = MySharedPreference.readString(AppController.getInstance(), "sipPassword", "");
        }
        return GlobalVariable.SIP_SERVER_PASSWORD;
    }

    public static String getSipLoginId() {
        // Unlike the other SIP getters this one has no cache, so each call reads the preference
        // again and sees the latest saved value.
        return MySharedPreference.readString(AppController.getInstance(), "sipLoginId", "");
    }

    public static String getFormattedSipAddress(String selected_phone_number) {
        // Storing the address back into GlobalVariable is a side effect that other readers of that
        // field can see.
        GlobalVariable.Porta_sip_ip = getSipServerAddress();
        // For number 1001 the result is "SIP:1001@" followed by the stored server address. With no
        // stored address the result is just "SIP:1001@".
        return "SIP:" + selected_phone_number + "@" + GlobalVariable.Porta_sip_ip;
    }

    public static float getBandWidth(String urlToCheckBandwidth) {
        float mbps = 0.0f;
        try {
            long start = System.currentTimeMillis();
            HttpGet httpRequest = null;
            // The URL goes through AppController.rewriteUrl before the request is built. A
            // malformed URL throws here, and the method then returns 0.
            httpRequest = new HttpGet(new URL(AppController.rewriteUrl(urlToCheckBandwidth)).toURI());

            HttpClient httpclient = new DefaultHttpClient();
            // A blocking network call. Android throws NetworkOnMainThreadException if it runs on
            // the main thread, and that exception is caught here, giving a result of 0.
            HttpResponse response = httpclient.execute(httpRequest);

            HttpEntity entity = response.getEntity();
            // BufferedHttpEntity reads the whole body into memory, so the timing taken next covers
            // the full download and not just the response headers.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            long end = System.currentTimeMillis();
            // The length is the size of the buffered body in bytes.
            long length = bufHttpEntity.getContentLength();

            Log.d(TAG, " Dowload time to check bandwidth : " + (end - start) + " ms");
            Log.d(TAG, "Content length for the download file is : " + length);

            // Megabits per second: bytes times 8 over milliseconds times 1000.
            mbps = (length * 8f) / ((end - start) * 1000f);
            // Worked example: 2,000,000 bytes over 400 ms gives 16,000,000 / 400,000 = 40 Mbps.
            Log.d(TAG, " Available bandwidth for download : " + mbps);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0.0 when any step above throws, so a failed measurement looks the same as no
        // bandwidth.
        return mbps;
    }

    public static String[] getDeviceInfoArray(Context context, Activity act) {
        try {
            String cpu = "";
            try {
                // CPU_ABI is read inside its own try, so a failure here leaves cpu as "" without
                // giving up on the other fields.
                cpu = Build.CPU_ABI;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String brand = Build.BRAND;
            String board = Build.BOARD;
            String device = Build.DEVICE;
            String manuFacturer = Build.MANUFACTURER;
            String androidId = "";
            try {
                // ANDROID_ID is read through the application instance's content resolver, not
                // through the context passed in.
                androidId = Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String display = Build.DISPLAY;
            String screenResultion = getScreenResultion(act);
            String imeiNo = IMEIno(context);
            String serialNumber = Build.SERIAL;
            String androidVersion = Build.VERSION.RELEASE;
            int sdkVersion = Build.VERSION.SDK_INT;
            String memory = getMemoryInfo(context);
            String versionName = getVersionName(context);
            int versionCode = getVersionCode(context);
            String imsiNo = getIMSINumber(context);
            // The info log includes the IMEI and serial number in plain text, but not the Android
            // ID or the IMSI.
            Log.i(TAG, "Get all device details using api : " + cpu + " " +
                    brand + " " + board + " " + device + " " + manuFacturer + " " +
                    display + " " + screenResultion + " " + imeiNo + " " +
                    serialNumber + " " + androidVersion + " " + sdkVersion + " " + memory + " " +
                    versionName + " " + versionCode);

            // Fixed layout that callers index by position: 0 Android ID, 1 CPU ABI, 2 brand, 3
            // board, 4 device, 5 manufacturer, 6 display, 7 screen resolution, 8 IMEI, 9 serial,
            // 10 release, 11 SDK level, 12 free memory, 13 version name, 14 version code, 15 IMSI.
            String[] value = new String[16];
            value[0] = androidId;
            value[1] = cpu;
            value[2] = brand;
            value[3] = board;
            value[4] = device;
            value[5] = manuFacturer;
            value[6] = display;
            value[7] = screenResultion;
            value[8] = imeiNo;
            value[9] = serialNumber;
            value[10] = androidVersion;
            value[11] = sdkVersion + "";
            value[12] = memory;
            value[13] = versionName;
            value[14] = versionCode + "";
            value[15] = imsiNo;

            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null is returned only if something outside the helpers' own catches throws, so callers
        // must check for it before indexing.
        return null;
    }

    /**
     * Maps a SIP status code to a readable disconnect reason.
     *
     * @param code the SIP status code
     * @return the reason text, or an empty string for unknown codes
     */
    public static String getDisconnectReason(short code) {
        String reason = "";
        try {
            // A short code is looked up directly. For example, 486 gives "User busy" and 600 gives
            // "All lines busy". Both 488 and 606 map to "Call Not Acceptable".
            switch (code) {
                case 400: {
                    reason = "Bad Request";
                    break;
                }
                case 401: {
                    reason = "Unauthorized";
                    break;
                }
                case 402: {

                    reason = "Payment Required";
                    break;
                }
                case 403: {

                    reason = "Forbidden";
                    break;
                }
                case 404: {

                    reason = "User Not Available";
                    break;
                }
                case 405: {

                    reason = "Method Not Allowed";
                    break;
                }
                case 406: {

                    reason = "No Answer";
                    break;
                }
                case 407: {

                    reason = "Authentication Required";
                    break;
                }
                case 408: {

                    reason = "No Response";
                    break;
                }
                case 409: {
                    reason = "Conflict";
                    break;
                }
                case 410: {
                    reason = "Gone";
                    break;
                }
                case 412: {

                    reason = "Conditional Request Failed";
                    break;
                }
                case 413: {

                    reason = "Request Entity Too Large";
                    break;
                }
                case 414: {

                    reason = "Request-URI Too Long";
                    break;
                }
                case 415: {

                    reason = "Unsupported Media Type";
                    break;
                }
                case 416: {

                    reason = "Unsupported URI Scheme";
                    break;
                }
                case 417: {

                    reason = "Unknown Resource-Priority";
                    break;
                }

                case 420: {

                    reason = "Bad Extension";
                    break;
                }
                case 421: {

                    reason = "Extension Required";
                    break;
                }
                case 422: {

                    reason = "Session Interval Too Small";
                    break;
                }
                case 423: {

                    reason = "Interval Too Brief";
                    break;
                }
                case 424: {

                    reason = "Bad Location Information";
                    break;
                }
                case 428: {

                    reason = "Use Identity Header";
                    break;
                }
                case 429: {

                    reason = "Provide Referrer Identity";
                    break;
                }
                case 433: {

                    reason = "Anonymity Disallowed";
                    break;
                }
                case 436: {

                    reason = "Bad Identity-Infod";
                    break;
                }
                case 437: {

                    reason = "Unsupported Certificate";
                    break;
                }
                case 438: {

                    reason = "Invalid Identity Header";
                    break;
                }

                case 480: {
                    reason = "User Unavailable";
                    break;
                }
                case 481: {
                    reason = "Call/Transaction Does Not Exist";
                    break;
                }
                case 482: {
                    reason = "Loop Detected.";
                    break;
                }
                case 483: {

                    reason = "Too Many Hops";
                    break;
                }
                case 484: {

                    reason = "Address Incomplete";
                    break;
                }
                case 485: {
                    reason = "Ambiguous";
                    break;
                }
                case 486: {

                    reason = "User busy";
                    break;
                }
                case 487: {

                    reason = "Call Terminated";
                    break;
                }
                case 488: {

                    reason = "Call Not Acceptable";
                    break;
                }
                case 489: {

                    reason = "Bad Event";
                    break;
                }
                case 491: {

                    reason = "Request Pending";
                    break;
                }
                case 493: {

                    reason = "Undecipherable";
                    break;
                }
                case 494: {

                    reason = "Security Agreement Required";
                    break;
                }

                case 500: {

                    reason = "Server Internal Error";
                    break;
                }
                case 501: {

                    reason = "Not Implemented: The SIP request method is not implemented here";
                    break;
                }
                case 502: {

                    reason = "Bad Gateway";
                    break;
                }
                case 503: {

                    reason = "Service Unavailable";
                    break;
                }
                case 504: {

                    reason = "Server Time-out";
                    break;
                }
                case 505: {
                    reason = "Version Not Supported: The server does not support this version of the SIP protocol";
                    break;
                }
                case 513: {

                    reason = "Message Too Large";
                    break;
                }

                case 580: {


                    reason = "Precondition Failure";
                    break;
                }

                case 600: {

                    reason = "All lines busy";
                    break;
                }
                case 603: {

                    reason = "User Busy";
                    break;
                }
                case 604: {

                    reason = "Does Not Exist Anywhere";
                    break;
                }
                case 606: {

                    reason = "Call Not Acceptable";
                    break;
                }
                // Codes not listed above, such as 200 or 411, give "". Callers can test for that
                // empty string to detect an unknown code.
                default: {

                    reason = "";
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reason;
    }

    /**
     * Collects device and app details into a DeviceDetailsDto.
     */
    public static DeviceDetailsDto getDeviceInfo(Context context, Activity act) {
        // The DTO is created before the try, so the method never returns null. After a failure, it
        // holds only the fields set before the exception.
        DeviceDetailsDto deviceDetail = new DeviceDetailsDto();
        try {
            String cpu = "";
            try {
                cpu = Build.CPU_ABI;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String brand = Build.BRAND;
            String board = Build.BOARD;
            String device = Build.DEVICE;
            String manuFacturer = Build.MANUFACTURER;
            String androidId = "";
            try {
                // getDeviceId has no catch of its own, so this wrapper keeps a failure there from
                // stopping the rest of the fields.
                androidId = getDeviceId(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String display = Build.DISPLAY;
            String screenResultion = getScreenResultion(act);
            String imeiNo = IMEIno(context);
            String serialNumber = Build.SERIAL;
            String androidVersion = Build.VERSION.RELEASE;
            int sdkVersion = Build.VERSION.SDK_INT;
            String memory = getMemoryInfo(context);
            String versionName = getVersionName(context);
            int versionCode = getVersionCode(context);
            String imsiNo = getIMSINumber(context);
            Log.i(TAG, "Get all device details using api : " + cpu + " " +
                    brand + " " + board + " " + device + " " + manuFacturer + " " +
                    display + " " + screenResultion + " " + imeiNo + " " +
                    serialNumber + " " + androidVersion + " " + sdkVersion + " " + memory + " " +
                    versionName + " " + versionCode);

            // The Android ID goes into the device-name field, and the IMSI goes into the
            // SIM-number field.
            deviceDetail.setDeviceName(androidId);
            deviceDetail.setCpu(cpu);
            deviceDetail.setBrand(brand);
            deviceDetail.setBoard(board);
            deviceDetail.setDevice(device);
            deviceDetail.setManuFacturer(manuFacturer);
            deviceDetail.setDisplay(display);
            deviceDetail.setScreenResolution(screenResultion);
            deviceDetail.setImeiNo(imeiNo);
            deviceDetail.setSerialNumber(serialNumber);
            deviceDetail.setAndroidVersion(androidVersion);
            deviceDetail.setSdkVersion(sdkVersion);
            deviceDetail.setMemory(memory);
            deviceDetail.setVersionName(versionName);
            deviceDetail.setVersionCode(versionCode);
            deviceDetail.setSimNo(imsiNo);
        } catch (Exception e) {
            Log.e(TAG, "Exception occured in getting device details");
            e.printStackTrace();
        }

        return deviceDetail;
    }

    public static String getDeviceId(Context context) {
        // The Android ID is read through AppController.getInstance(), not through the context
        // argument. Exceptions are not caught here and pass to the caller.
        return Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        try {
            // Flags 0 ask for basic package info, which is enough for the version fields.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 means the version code could not be read.
        return 0;
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String IMEIno(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // On devices that require phone-state permission, reading the IMEI without it throws
            // SecurityException, and the catch then returns "".
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getIMSINumber(Context context) {
        String imsiNumber = "";
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // When getSubscriberId returns null, for example with no SIM, calling toString throws
            // NullPointerException, and the catch keeps the "" default.
            imsiNumber = mTelephonyMgr.getSubscriberId()
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imsiNumber;
    }

    private static String getScreenResultion(Activity act) {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay()
                    .getMetrics(displaymetrics);
            // Height comes first, so a portrait screen of 1080 by 2340 pixels gives "2340X1080".
            // The value changes with the activity's current orientation.
            return displaymetrics.heightPixels + "X"
                    + displaymetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getMemoryInfo(Context context) {
        String memory;
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Available memory is converted to mebibytes with integer division. For example,
            // 3,221,225,472 bytes gives "3072M".
            long availableMegs = mi.availMem / 1048576L;
            memory = availableMegs + "M";
        } catch (Exception e) {
            memory = "";
            e.printStackTrace();
        }
        return memory;
    }

    public static String getMyMobileNumber(Context context) {

        String mobilenumber = null;
        try {
            // When no number is stored, GlobalVariable.selected_phone_number is the default. The
            // result is null only if the read throws.
            mobilenumber = MySharedPreference.readString(context, "mobilenumber", GlobalVariable.selected_phone_number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobilenumber;
    }

    public static String getContactNumberOnly(String mobilenumber) {
        try {
            // Keeps the text before the first underscore, so "12345_home" becomes "12345". Text
            // with no underscore comes back whole, and null input falls to the catch and is
            // returned as null.
            mobilenumber = mobilenumber.split("_")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobilenumber;
    }

    public static String getCountryCode(Context context) {
        String countryCode = "";
        try {
            // Returns "91" when no country code has been stored.
            countryCode = MySharedPreference.readString(context, "countrycode", "91");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    public static String formCallUriGivenNumber(String number) {
        try {
            GlobalVariable.Porta_sip_ip = CommonUtils.getSipServerAddress();
            // Builds the same "SIP:number@server" form as getFormattedSipAddress, but any failure
            // here returns the bare number.
            number = "SIP:" + number + "@" + GlobalVariable.Porta_sip_ip;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * Returns a two-element pair, with the amount at index 0 and the unit at index 1. This differs
     * in shape from getBandWidth's single float.
     */
    public static String[] getBandwidth() {

        return new String[]{"50", "KBPS"}; // fixed placeholder values, not measured
    }

    public static ArrayList<Contact> readContacts(Context context) {
        // Distinguishes outcomes: an empty list means no contact with a phone number was found,
        // and null means the read failed.
        ArrayList<Contact> myContacts = null;
        try {
            myContacts = new ArrayList<Contact>();
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null,
                    Contacts.DISPLAY_NAME + " ASC");
            // A null cursor, which can happen when contacts permission is missing, throws here.
            // The method then returns null.
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Contact contact = new Contact();
                    String id = cur.getString(cur.getColumnIndex(Contacts._ID));
                    String name = cur.getString(cur
                            .getColumnIndex(Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is read as a string holding a number, so "0" skips the
                    // contact and any positive value keeps it. Contacts with no phone number never
                    // reach the list.
                    if (Integer
                            .parseInt(cur.getString(cur
                                    .getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
                        contact.setContactName(name);
                        // One extra query runs for each kept contact, matching phone rows by that
                        // contact's _ID.
                        Cursor pCur = cr.query(
                                Phone.CONTENT_URI,
                                null,
                                Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        List<String> numberList = new ArrayList<String>();
                        while (pCur.moveToNext()) {
                            String phone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                            numberList.add(phone);
                        }
                        // A contact with several numbers gets them all, in the order the phone
                        // cursor returned them.
                        String[] phones = numberList.toArray(new String[numberList.size()]);
                        contact.setContactNumbers(phones);
                        pCur.close();

                        myContacts.add(contact);
                    }
                }
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Read contact name and ID in viva utils error : " + e.getMessage());
            // Any failure discards the contacts gathered so far, so the caller gets null and not a
            // partial list.
            myContacts = null;
        }
        return myContacts;
    }
}
