/*
 * Tests incoming calls with the CallTest helpers: device.call rings the phone, the user answers or
 * declines, and device.hangUp ends the call from the caller's side. Each test then reads the call
 * history and the backend's call log. An answered call is recorded as received with its timer
 * value, and the backend gets an end event. Declined or unanswered calls are recorded as missed,
 * with no end event.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows show (as on the start): the call timer runs
public class IncomingCallTest extends CallTest {
    @Test
    public void answeredCallRunsItsTimerUntilTheCallerHangsUp() {
        home();
        device.call(FRIEND_FULL);
        await(() -> phone.top() instanceof IncomingCall);
        assertEquals(FRIEND_FULL, phone.text("textView1"));

        // Answering moves to OutgoingCall, which serves as the in-call screen, and the timer
        // starts once the status reads "On Call".
        phone.tap("button2");
        assertTrue(phone.top() instanceof OutgoingCall);
        await(() -> phone.text("textView26").equals("On Call"));
        // After 3.5 seconds of simulated time the timer shows 00:03; the half second is dropped,
        // and the history keeps that same value.
        phone.advance(Duration.ofMillis(3500));
        assertEquals("00:03", phone.text("chm_call_timer"));

        device.hangUp();
        await(() -> phone.top() instanceof HomeScreen);
        List<Callhistory> calls = history();
        assertEquals(1, calls.size());
        assertEquals(Callhistory.RECEIVED_CALL, calls.get(0).getCalltype());
        assertEquals("00:03", calls.get(0).getDuration());
        await(() -> backend.calls().contains("\"end\""));
    }

    @Test
    public void declinedOrUnansweredCallsAreMissed() {
        home();
        device.call(FRIEND_FULL);
        await(() -> phone.top() instanceof IncomingCall);
        // Declining returns to the home screen at once, so no await is needed here.
        phone.tap("end");
        assertTrue(phone.top() instanceof HomeScreen);

        device.call(FRIEND_FULL);
        await(() -> phone.top() instanceof IncomingCall);
        // The caller hangs up before anyone answers; this is also recorded as missed.
        device.hangUp();
        await(() -> phone.top() instanceof HomeScreen);

        List<Callhistory> calls = history();
        assertEquals(2, calls.size());
        for (Callhistory call : calls) {
            assertEquals(Callhistory.MISSED_CALL, call.getCalltype());
            assertEquals(FRIEND_FULL, call.getRemotePartyNumber());
        }
        assertFalse(backend.calls().contains("\"end\""));
    }
}
