/*
 * Sends connectivity changes to the app and checks how chat and SIP follow them, but only for a
 * logged-in user. Losing the network unregisters SIP, stops the two chat schedulers and clears the
 * XMPP connection. Getting the network back restores them. The tests share static state in
 * VivaDService and VivaImService, so logOut stops the schedulers and unregisters from XMPP after
 * each test. running reads private static executor fields by reflection, and until polls on the
 * phone's clock.
 */
package com.lanvazo.aviv.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.ChatServer;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

public class NetworkChangeReceiverTest extends AppTest {
    @After
    public void logOut() {
        VivaImService.stopAllScheduler();
        VivaImService.unregisterFromXmpp();
    }

    @Test
    public void chatAndSipGoWithTheNetworkAndComeBack() throws Exception {
        // Only this test starts the chat server, since only it waits for the chat schedulers.
        ChatServer.start();
        LoggedIn.as(backend, "91", "9800000011", "Ravi", "Kumar");
        phone.start(new Intent(phone.app, HomeScreen.class));
        // Allows up to ten seconds after login for the first registration and both schedulers.
        assertTrue(until(10, () -> VivaDService.mSipService.isRegistered() && schedulersRunning()));

        device.network(false);
        phone.settle(Duration.ofMillis(300));
        assertFalse(VivaDService.mSipService.isRegistered());
        assertFalse(schedulersRunning());
        // The XMPP connection field itself is null after the loss.
        assertNull(VivaImService.mXmppConnection);

        device.network(true);
        assertTrue(until(5, () -> VivaDService.mSipService.isRegistered() && schedulersRunning()));
    }

    @Test
    public void onAPhoneWithoutMobileDataLosingTheWifiTakesSipDown() throws Exception {
        LoggedIn.as(backend, "91", "9800000013", "Ravi", "Kumar");
        phone.start(new Intent(phone.app, HomeScreen.class));
        assertTrue(until(10, () -> VivaDService.mSipService.isRegistered()));

        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile entry, the Wi-Fi loss leaves the phone with no connection at all.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // No active network plus the broadcast is the state the receiver sees as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.settle(Duration.ofMillis(300));
        assertFalse(VivaDService.mSipService.isRegistered());
    }

    @Test
    public void theSipServiceIsStartedWhenItIsNotRunning() throws Exception {
        LoggedIn.as(backend, "91", "9800000012", "Mina", "Das");
        // Clearing the instance and stopping the engine means the network's return must start the
        // service itself.
        VivaDService.m_vivaDService = null; // a process in which the SIP service has not started yet
        VivaDService.mEngine.stop();
        device.network(false);
        phone.settle(Duration.ofMillis(300));
        device.network(true);
        // The service must be started and registered within five seconds of the network's return.
        assertTrue(until(5, () -> phone.services.containsKey(VivaDService.class) && VivaDService.mSipService.isRegistered()));
    }

    @Test
    public void nothingComesBackWithoutALogin() throws Exception {
        device.network(false);
        phone.settle(Duration.ofMillis(300));
        device.network(true);
        phone.settle(Duration.ofMillis(500));
        // Without a login nothing registers, no service starts and no scheduler runs.
        assertFalse(VivaDService.mSipService.isRegistered());
        assertFalse(phone.services.containsKey(VivaDService.class));
        assertFalse(schedulersRunning());
    }

    /** The chat's connection check and resend schedulers are both running. */
    private static boolean schedulersRunning() {
        return running("chatConnectionService") && running("chatMessageSendService");
    }

    private static boolean running(String scheduler) {
        try {
            java.lang.reflect.Field f = VivaImService.class.getDeclaredField(scheduler);
            f.setAccessible(true);
            ExecutorService s = (ExecutorService) f.get(null);
            // A null field counts as not running, as does an executor that has been shut down.
            return s != null && !s.isShutdown();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than reading as not running.
            throw new IllegalStateException(e);
        }
    }

    private boolean until(int seconds, BooleanSupplier done) {
        // Returns whether done became true within the given seconds on the phone's clock.
        return phone.until(Duration.ofSeconds(seconds), done);
    }
}
