/*
 * Starts utils.HomeScreen for a logged-in user and checks its tiles. The balance is shown, both
 * the chat and SIP services are running, and each tile opens its screen or shows a toast. The
 * balance stays shown when the backend is down. The update test passes a newer versionCode and an
 * apk file to the backend through system properties. It then reopens the tiles by going to the
 * profile and back, and expects the served bytes at DOWNLOADED_APK_PATH. The properties and the
 * file are cleared in finally so other tests see the app's own version.
 */
package com.lanvazo.aviv.fragements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.ChatTabs;
import com.lanvazo.aviv.activity.Contacts;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.CommonUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The home tiles (this fragment), as utils.HomeScreen shows them first. */
public class HomeScreenTest extends AppTest {
    private void openHome() {
        phone.start(new Intent().setComponent(new ComponentName(phone.app, com.lanvazo.aviv.utils.HomeScreen.class)));
    }

    @Test
    public void theTilesShowTheBalanceAndOpenTheirScreens() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        openHome();
        // A new user's balance is shown as INR with two decimals.
        assertEquals("INR 0.00", ((TextView) phone.view("my_balance")).getText().toString());
        assertTrue(phone.services.containsKey(VivaImService.class));
        assertTrue(phone.services.containsKey(VivaDService.class));

        phone.tap("home_recharge_topup");
        assertEquals(phone.app.getString(R.string.come_soon), phone.toast());
        phone.tap("home_contact");
        assertTrue(phone.top() instanceof Contacts);
        phone.back();
        phone.tap("home_chat");
        assertTrue(phone.top() instanceof ChatTabs);
        phone.back();
        phone.tap("home_my_profile");
        // The profile tile swaps a fragment into frame_container instead of starting an activity.
        assertTrue(phone.top().getFragmentManager().findFragmentById(R.id.frame_container) instanceof UserProfile);
    }

    @Test
    public void theLastBalanceStaysWhenTheBackendCannotAnswer() throws Exception {
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        openHome();
        // The first screen is finished so the second start builds a new one while the backend is
        // down.
        phone.top().finish();
        backend.stop();
        openHome();
        assertEquals("INR 0.00", ((TextView) phone.view("my_balance")).getText().toString());
    }

    @Test
    public void theAppIsDownloadedOnlyWhenTheBackendHasANewerVersion() throws Exception {
        File apk = new File(CommonUtils.DOWNLOADED_APK_PATH);
        // Deleted first so a leftover file cannot make exists() true.
        apk.delete();
        File served = File.createTempFile("aviv", ".apk");
        // Any small content serves; only byte equality with the download is checked.
        Files.write(served.toPath(), new byte[] {'P', 'K', 3, 4, 42});
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        openHome(); // the backend's version is the app's own (1)
        assertFalse(apk.exists());

        System.setProperty("aviv.backend.versionCode", "2");
        System.setProperty("aviv.backend.apk", served.getPath());
        try {
            phone.tap("home_my_profile");
            phone.tap("home_back_icon"); // the tiles come back and check again
            // Waits up to five seconds for the file to appear, then a little longer so writing can
            // finish before comparing.
            phone.until(Duration.ofSeconds(5), apk::exists);
            phone.settle(Duration.ofMillis(300));
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
        } finally {
            System.clearProperty("aviv.backend.versionCode");
            System.clearProperty("aviv.backend.apk");
            apk.delete();
        }
    }
}
