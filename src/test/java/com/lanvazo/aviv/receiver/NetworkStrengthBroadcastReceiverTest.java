/*
 * Checks the call screen's network indicator during an outgoing call: after each change of the
 * simulated Wi-Fi signal or mobile data type and a short settle, the tower icon and the
 * network-type label must follow. The @Before method registers one account, logs in as another,
 * opens HomeScreen, dials the first and taps button2, so every test starts on OutgoingCall. @After
 * hangs up so that no call carries into the next test.
 */
package com.lanvazo.aviv.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class NetworkStrengthBroadcastReceiverTest extends AppTest {
    @Before
    public void inACall() throws Exception {
        LoggedIn.register(backend, "91", "9800000022", "Mina", "Das");
        LoggedIn.as(backend, "91", "9800000021", "Ravi", "Kumar");
        phone.start(new Intent(phone.app, HomeScreen.class));
        phone.settle(Duration.ofMillis(500));
        device.call("919800000022");
        phone.settle(Duration.ofMillis(300));
        phone.tap("button2");
        assertTrue(phone.top() instanceof OutgoingCall);
    }

    @After
    public void hangUp() {
        device.hangUp();
        phone.settle(Duration.ofMillis(100));
    }

    @Test
    public void theTowerFollowsTheWifiSignal() {
        wifi(-50);
        assertEquals("WiFi", type());
        assertEquals(R.drawable.tower_green, tower());
        wifi(-60);
        assertEquals(R.drawable.tower_orange, tower());
        wifi(-70);
        assertEquals(R.drawable.tower_yellow, tower());
        wifi(-80);
        assertEquals(R.drawable.tower_red, tower());
        wifi(-95); // below the lowest step: the code's default icon
        assertEquals(R.drawable.tower_green, tower());
    }

    @Test
    public void mobileDataShowsItsGenerationAndOthersLeaveTheLabel() throws Exception {
        mobile("LTE");
        assertEquals("4G", type());
        mobile("GPRS");
        assertEquals("2G", type());
        mobile("UMTS");
        // UMTS gets no generation of its own, so the label keeps the "2G" left by GPRS; this
        // assertion holds only because GPRS comes just before it.
        assertEquals("2G", type());
    }

    private void wifi(int rssi) {
        device.wifi(rssi);
        phone.settle(Duration.ofMillis(100));
    }

    private void mobile(String type) throws Exception {
        device.mobile(type);
        phone.settle(Duration.ofMillis(100));
    }

    private String type() {
        return ((TextView) phone.view("tv_networkType")).getText().toString();
    }

    private int tower() {
        // Drawables do not compare as equal objects, so the icon is matched by the resource id
        // that Robolectric's shadow records it was created from.
        return shadowOf(((ImageView) phone.view("candle")).getDrawable()).getCreatedFromResId();
    }
}
