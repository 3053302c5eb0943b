/*
 * Tests onboarding from the welcome screen through number entry, OTP and then registration or
 * login, against the test backend. verify drives the shared path. until lets the phone run while
 * the backend answers on its own threads, so checks after a network call poll instead of reading
 * once. Static fields on app classes outlive a test in the same JVM, so newProcess resets them
 * first. A new number goes from OtpScreen to RegisterScreen. A registered number goes to LoginOTP,
 * directly when ANDROID_ID is set as in those tests, and otherwise only after a confirmation
 * dialog.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.HomeScreen;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.lanvazo.aviv.utils.SessionPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import aviv.device.DeviceContacts;

public class OnboardingTest extends AppTest {

    /** What the app's process kept from an earlier test (a new process starts without it). */
    @Before
    public void newProcess() {
        // These statics would otherwise carry a password, a logged-in number, a chosen country or
        // a picked image from an earlier test into this one.
        GlobalVariable.SIP_SERVER_PASSWORD = "";
        GlobalVariable.Login_mobileno = null;
        GlobalVariable.selected_country_name = null;
        GlobalVariable.selected_country_code = null;
        CropImage.cropped = null;
        RegisterScreen.uploadImage = null;
    }

    @Test
    public void countryFieldOpensCountryScreenAndTheChoiceFillsTheForm() {
        phone.start(new Intent(phone.app, VerifyPhoneScreen.class));
        phone.tap("country_edt");
        assertTrue(phone.top() instanceof CountryScreen);
        // row maps the country name to its index in the country_codes array, assuming the list
        // shows the array in order.
        phone.tapRow("lv_countries", row("India"), false);
        assertTrue(phone.top() instanceof VerifyPhoneScreen);
        assertEquals("India", phone.text("country_edt"));
        assertEquals("91", phone.text("country_code_edt"));
    }

    @Test
    public void submitChecksTheBoxThenTheNumberThenTheCountryCode() {
        phone.start(new Intent(phone.app, VerifyPhoneScreen.class));
        // With the country code cleared, the toasts show the order of checks: the terms box first,
        // then the number (six digits rejected, seven accepted), then the country code. Since
        // every check fails, the backend never issues an OTP.
        phone.type("country_code_edt", "");
        phone.type("phone_number", "123456");
        phone.tap("submit");
        assertEquals(phone.app.getString(R.string.must_agree_terms), phone.toast());
        phone.tap("chck_agree_conditions");
        phone.tap("submit");
        assertEquals(phone.app.getString(R.string.invalid_number), phone.toast());
        phone.type("phone_number", "1234567");
        phone.tap("submit");
        assertEquals(phone.app.getString(R.string.select_country), phone.toast());
        assertTrue(phone.top() instanceof VerifyPhoneScreen);
        assertNull(backend.otp("1234567"));
    }

    @Test
    public void newNumberGetsAnOtpThatOpensRegisterScreen() {
        // One device contact, so after verification the sync leaves exactly one stored contact.
        DeviceContacts.add("Ravi", "+919800000001");
        verify("India", "9876500001");
        assertTrue(until(() -> phone.top() instanceof OtpScreen));
        // The app configuration of the number is saved on the way.
        assertEquals("9876500001", MySharedPreference.readString(phone.app, "sipLoginId", null));
        assertNotNull(MySharedPreference.readString(phone.app, "sipPassword", null));
        assertEquals("localhost", MySharedPreference.readString(phone.app, "ejabberdService", null));

        // A wrong code shows a toast and keeps the user on OtpScreen.
        phone.type("otp_code", "0000");
        phone.tap("otp_go");
        assertTrue(until(() -> "Invalid OTP".equals(phone.toast())));
        assertTrue(phone.top() instanceof OtpScreen);

        String first = backend.otp("9876500001");
        // The resend link stays invisible until three minutes of simulated time pass. Resending
        // issues a different code, which replaces the first.
        assertEquals(View.INVISIBLE, phone.view("tv_resend_otp").getVisibility());
        phone.advance(Duration.ofMinutes(3));
        phone.tap("tv_resend_otp");
        assertTrue(until(() -> phone.app.getString(R.string.otp_send_successfully).equals(phone.toast())));
        assertNotEquals(first, backend.otp("9876500001"));

        phone.type("otp_code", backend.otp("9876500001"));
        phone.tap("otp_go");
        assertTrue(until(() -> phone.app.getString(R.string.otp_verified).equals(phone.toast())));
        assertTrue(until(() -> new DatabaseHandler(phone.app).getAllContactsCount() == 1)); // the contacts synced
        // After verification the screen waits before switching, and 2300 ms of simulated time is
        // enough for the switch.
        phone.advance(Duration.ofMillis(2300));
        assertTrue(phone.top() instanceof RegisterScreen);
    }

    @Test
    public void registerNeedsTheNamesAndEmailThenMakesTheCustomerWithThePicture() throws Exception {
        verify("India", "9876500002");
        assertTrue(until(() -> phone.top() instanceof OtpScreen));
        phone.type("otp_code", backend.otp("9876500002"));
        phone.tap("otp_go");
        assertTrue(until(() -> phone.app.getString(R.string.otp_verified).equals(phone.toast())));
        phone.advance(Duration.ofMillis(2300));
        assertTrue(phone.top() instanceof RegisterScreen);

        // Save checks first name, then last name, then email; each tap reports only the first
        // field still missing.
        phone.tap("imv_save_profile");
        assertEquals(phone.app.getString(R.string.enter_first_name), phone.toast());
        phone.type("username_edt", "Asha");
        phone.tap("imv_save_profile");
        assertEquals(phone.app.getString(R.string.enter_last_name), phone.toast());
        phone.type("lastname_edt", "Rao");
        phone.tap("imv_save_profile");
        assertEquals(phone.app.getString(R.string.enter_email), phone.toast());
        phone.type("email_edt", "asha@example.com");

        // The picture opens CropImage, and device.picture supplies an image and returns. The
        // form's image is then 250 pixels wide.
        phone.tap("edit_profile_pic_img");
        assertTrue(phone.top() instanceof CropImage);
        device.picture(0xFF2878C8);
        assertTrue(phone.top() instanceof RegisterScreen);
        assertEquals(250, ((BitmapDrawable) ((ImageView) phone.view("edit_profile_pic_img")).getDrawable())
                .getBitmap().getWidth());

        // Saving creates the customer on the backend, keeps the same session id locally, and
        // uploads the picture, which the backend also stores 250 pixels wide.
        phone.tap("imv_save_profile");
        assertTrue(until(() -> phone.top() instanceof HomeScreen));
        assertEquals("9876500002", GlobalVariable.Login_mobileno);
        assertNotNull(backend.session("9876500002"));
        assertEquals(backend.session("9876500002"), SessionPreference.getSessionId(phone.app));
        assertTrue(LoggedIn.call(backend, "GET", "/customer/profile/9876500002", null).contains("\"firstName\":\"Asha\""));
        byte[] picture = picture("9876500002");
        assertEquals(250, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
    }

    @Test
    public void customersNumberOnItsOwnPhoneLogsInWithTheLoginOtp() throws Exception {
        LoggedIn.register(backend, "91", "9876500003", "Meera", "Iyer");
        // This phone is the customer's own device.
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-9876500003");
        verify("India", "9876500003");
        assertTrue(until(() -> phone.top() instanceof LoginOTP));

        phone.type("otp_code", "0000");
        phone.tap("otp_go");
        // A wrong login code shows invalid credentials rather than the "Invalid OTP" text used by
        // OtpScreen.
        assertTrue(until(() -> phone.app.getString(R.string.invalid_credientials).equals(phone.toast())));

        String first = backend.otp("9876500003");
        phone.advance(Duration.ofMinutes(3));
        phone.tap("tv_resend_otp");
        assertTrue(until(() -> phone.app.getString(R.string.otp_send_successfully).equals(phone.toast())));
        assertNotEquals(first, backend.otp("9876500003"));

        phone.type("otp_code", backend.otp("9876500003"));
        // With the network off the no_network toast is checked at once, without until, so it is
        // shown before any request. The same typed code then logs in once the network is back.
        device.network(false);
        phone.tap("otp_go");
        assertEquals(phone.app.getString(R.string.no_network), phone.toast()); // told at once, nothing sent
        assertTrue(phone.top() instanceof LoginOTP);
        device.network(true);
        phone.tap("otp_go");
        assertTrue(until(() -> phone.top() instanceof HomeScreen));
        assertEquals("9876500003", GlobalVariable.Login_mobileno);
        assertTrue(MySharedPreference.readBoolean(phone.app, "is_LoggedIn", false));
    }

    @Test
    public void customersNumberOnAnotherPhoneAsksBeforeTheLoginOtp() throws Exception {
        LoggedIn.register(backend, "91", "9876500004", "Kiran", "Das");
        verify("India", "9876500004");
        // Cancelling the dialog returns to VerifyPhoneScreen and no OTP is issued; the number is
        // issued one only after OK.
        assertTrue(until(this::asks));
        phone.tap("button2"); // Cancel
        assertTrue(phone.top() instanceof VerifyPhoneScreen);
        assertNull(backend.otp("9876500004"));

        // The form keeps its values, so tapping submit again is enough to reach the dialog.
        phone.tap("submit");
        assertTrue(until(this::asks));
        phone.tap("button1"); // OK
        assertTrue(until(() -> phone.top() instanceof LoginOTP));
        assertNotNull(backend.otp("9876500004"));
    }

    @Test
    public void smsWithTheOtpIsHandedToTheOtpScreens() throws Exception {
        verify("India", "9876500005");
        assertTrue(until(() -> phone.top() instanceof OtpScreen));
        // An SMS without the code leaves the OTP field empty. An SMS holding the code verifies
        // with no typing or tap.
        device.sms("+919800000009", "Call me when you are free");
        phone.settle(Duration.ofMillis(500));
        assertEquals("", phone.text("otp_code"));
        device.sms("+918000000000", "Your Aviv OTP is " + backend.otp("9876500005") + ". Do not share it.");
        assertTrue(until(() -> phone.app.getString(R.string.otp_verified).equals(phone.toast())));
        phone.advance(Duration.ofMillis(2300));
        assertTrue(phone.top() instanceof RegisterScreen);

        // The same SMS path completes a login on LoginOTP and reaches the home screen.
        LoggedIn.register(backend, "91", "9876500006", "Meera", "Iyer");
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-9876500006");
        verify("India", "9876500006");
        assertTrue(until(() -> phone.top() instanceof LoginOTP));
        device.sms("+918000000000", "Your Aviv OTP is " + backend.otp("9876500006"));
        assertTrue(until(() -> phone.top() instanceof HomeScreen));
    }

    /** From the start: Welcome, terms agreed, the country picked, the number typed and submitted. */
    private void verify(String country, String mobile) {
        // Two agreement boxes are ticked: chk_agree on the welcome screen and
        // chck_agree_conditions on the number form.
        phone.launch();
        phone.tap("chk_agree");
        phone.tap("proceed_btn");
        phone.tap("country_edt");
        phone.tapRow("lv_countries", row(country), false);
        phone.type("phone_number", mobile);
        phone.tap("chck_agree_conditions");
        phone.tap("submit");
    }

    /** VerifyPhoneScreen's question before it requests a login OTP. */
    private boolean asks() {
        // Only the most recent dialog counts, and only while it is showing, so an earlier
        // dismissed dialog does not match.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private int row(String country) {
        String[] countries = phone.app.getResources().getStringArray(R.array.country_codes);
        for (int i = 0; i < countries.length; i++)
            if (countries[i].startsWith(country + "|"))
                return i;
        // An unknown country fails the test and lists every entry to show what was available.
        throw new IllegalArgumentException(country + " not in " + Arrays.toString(countries));
    }

    /** Lets the phone run until done (the backend answers on its own threads), at most 10 seconds. */
    private boolean until(BooleanSupplier done) {
        // Returns false when the ten seconds run out instead of throwing, which is why callers
        // wrap it in assertTrue.
        return phone.until(Duration.ofSeconds(10), done);
    }

    /** The picture that the backend keeps for a number. */
    private byte[] picture(String mobile) throws Exception {
        // Fetches the picture straight from the backend over loopback, bypassing the app;
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = new URL("http://127.0.0.1:" + backend.port() + "/customer/pic/" + mobile).openStream()) {
            return in.readAllBytes();
        }
    }
}
