/*
 * Checks the Welcome screen on first launch. Proceeding needs the terms box ticked and then leads
 * to VerifyPhoneScreen. The privacy and terms links show pages that the backend supplies in a web
 * view. page polls the web view because the content arrives asynchronously.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanvazo.aviv.AppTest;

import org.junit.Test;

import java.time.Duration;

public class WelcomeTest extends AppTest {
    @Test
    public void proceedNeedsTheTermsAgreed() {
        assertTrue(phone.launch() instanceof Welcome);
        phone.tap("proceed_btn");
        assertTrue(phone.top() instanceof Welcome);
        // Without the tick the screen stays and a toast asks for agreement.
        assertEquals("Please Agree Terms and Conditions", phone.toast());

        phone.tap("chk_agree");
        phone.tap("proceed_btn");
        assertTrue(phone.top() instanceof VerifyPhoneScreen);
    }

    @Test
    public void termsAndPrivacyLinksShowTheBackendsPages() {
        phone.launch();
        phone.tap("tv_privacy_policy");
        assertTrue(phone.top() instanceof PrivatePolicy);
        assertTrue(page().contains("<h2>Privacy Policy</h2>"));
        phone.tap("privacy_back_icon");
        assertTrue(phone.top() instanceof Welcome);

        phone.tap("tv_termscondidtion");
        assertTrue(phone.top() instanceof TermsAndConditions);
        assertTrue(page().contains("<h2>Terms and Conditions</h2>"));
        phone.back(); // as the code says: on to VerifyPhoneScreen
        assertTrue(phone.top() instanceof VerifyPhoneScreen);
    }

    /** The page in the web view once the backend has answered (at most 10 seconds). */
    private String page() {
        // One hundred rounds of 100 ms make the ten seconds. When nothing loads, the empty string
        // returned makes the contains checks fail.
        for (int i = 0; i < 100; i++) {
            if (shadowOf((WebView) phone.view("webViewload")).getLastLoadDataWithBaseURL() != null)
                return shadowOf((WebView) phone.view("webViewload")).getLastLoadDataWithBaseURL().data;
            phone.settle(Duration.ofMillis(100));
        }
        return "";
    }
}
