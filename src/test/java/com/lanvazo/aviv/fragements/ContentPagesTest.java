/*
 * Opens the home navigation's About Us, Privacy Policy and Terms entries (6 to 8), which put
 * backend HTML into the web view, and the support entry (9), which shows a string resource. With
 * the backend stopped, each backend page gives the server error toast and loads nothing. open taps
 * the menu icon before every row.
 */
package com.lanvazo.aviv.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Test;

/** About us, privacy statement, terms and conditions (pages from the backend) and support, from the home navigation. */
public class ContentPagesTest extends AppTest {
    private void open(int entry) {
        phone.tap("home_menu_icon");
        phone.tapRow("home_nav_list", entry, false);
    }

    private String page() {
        // Reads at once with no polling, so it throws NullPointerException if nothing has been
        // loaded yet.
        return shadowOf((WebView) phone.view("webViewload")).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eachPageShowsItsContent() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        open(6);
        assertTrue(page().contains("<h2>About Us</h2>"));
        open(7);
        assertTrue(page().contains("<h2>Privacy Policy</h2>"));
        open(8);
        assertTrue(page().contains("<h2>Terms and Conditions</h2>"));
        open(9);
        assertEquals(phone.app.getString(R.string.help_content), ((TextView) phone.view("tv_support_joy")).getText().toString());
    }

    @Test
    public void aPageTheBackendCannotGiveShowsTheServerError() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        // The backend is stopped only after the home screen is up, so the page requests are the
        // ones that fail.
        backend.stop();
        String error = phone.app.getString(R.string.server_error);
        for (int entry = 6; entry <= 8; entry++) {
            open(entry);
            assertEquals(error, phone.toast());
            // Null means the web view was never given data.
            assertEquals(null, shadowOf((WebView) phone.view("webViewload")).getLastLoadDataWithBaseURL());
        }
    }
}
