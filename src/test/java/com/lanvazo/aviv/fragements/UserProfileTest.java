/*
 * Opens the profile fragment from the home screen for a logged-in user. It checks that the fields
 * show the backend's profile and that saved edits reach the backend and the header name. A first
 * name needs at least three letters. A new picture is cropped, shown and uploaded. backendProfile
 * asks the backend directly, so the checks compare against what the server holds, not against what
 * the form shows.
 */
package com.lanvazo.aviv.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.CropImage;
import com.lanvazo.aviv.utils.HomeScreen;
import com.lanvazo.aviv.utils.MySharedPreference;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

public class UserProfileTest extends AppTest {
    private void openProfile() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        phone.tap("home_my_profile");
    }

    private JsonObject backendProfile() throws Exception {
        // Returns the content object of the backend's JSON answer for this user's number.
        return JsonParser.parseString(LoggedIn.call(backend, "GET", "/customer/profile/9800000001", null))
                .getAsJsonObject().getAsJsonObject("content");
    }

    @Test
    public void theProfileComesFromTheBackendAndEditsAreSavedThereAndInTheHeader() throws Exception {
        openProfile();
        assertEquals("Ravi", phone.text("username_edt"));
        assertEquals("Kumar", phone.text("edt_lastName"));
        assertEquals("ravi@example.com", phone.text("email_edt"));
        // The status field starts with the default_status string.
        assertEquals(phone.app.getString(R.string.default_status), phone.text("edt_profile_status"));

        phone.type("username_edt", "Ravindra");
        phone.type("edt_profile_status", "At work");
        phone.tap("save_my_profile");
        // Each backendProfile call is a fresh request, so both values reflect the save.
        assertEquals("Ravindra", backendProfile().get("firstName").getAsString());
        assertEquals("At work", backendProfile().get("joyStatus").getAsString());
        // The header name follows the saved first name.
        assertEquals("Ravindra", phone.text("tv_profileName"));
    }

    @Test
    public void aFirstNameOfTwoLettersIsRefusedAndOfThreeSaved() throws Exception {
        openProfile();
        phone.type("username_edt", "Ra");
        phone.tap("save_my_profile");
        assertEquals(phone.app.getString(R.string.no_valid_name), phone.toast());
        // The refused name never reached the backend.
        assertEquals("Ravi", backendProfile().get("firstName").getAsString());
        assertEquals("Ra", phone.text("username_edt")); // the profile stays open to correct the name

        phone.type("username_edt", "Rav");
        phone.tap("save_my_profile");
        // Three letters is the shortest name the profile accepts.
        assertEquals("Rav", backendProfile().get("firstName").getAsString());
    }

    @Test
    public void aNewPictureIsCroppedAndUploaded() throws Exception {
        openProfile();
        phone.tap("profilepic");
        assertTrue(phone.top() instanceof CropImage);
        // device.picture gives the crop screen a green image, after which the home screen is back
        // on top.
        device.picture(Color.GREEN);
        assertTrue(phone.top() instanceof HomeScreen);
        // The cropped picture shown is 250 pixels wide.
        assertEquals(250, ((BitmapDrawable) ((ImageView) phone.view("profilepic")).getDrawable()).getBitmap().getWidth());

        phone.type("edt_profile_status", "New picture");
        phone.tap("save_my_profile");
        assertEquals("New picture", backendProfile().get("joyStatus").getAsString());
        // Fetches the picture from the backend's local port to check it was stored as JPEG.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/customer/pic/9800000001")
                .openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        // The app also keeps a value under joyprofilePic.
        assertNotNull(MySharedPreference.readString(phone.app, "joyprofilePic", null));
    }
}
