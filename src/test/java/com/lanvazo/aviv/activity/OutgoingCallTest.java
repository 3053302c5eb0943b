/*
 * Drives an outgoing call from the dialler against the test backend and checks the call screen.
 * The status text moves from Ringing to On Call, and the mute, hold and speaker tabs act on the
 * live session only once it is connected. The call timer counts with the advanced clock. Hanging
 * up returns to the home screen and writes one dialled history entry whose duration is the last
 * timer text shown. Both tests begin with dial, which opens entry 1 from the home screen.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.HomeScreen;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows show (as on the start): the call timer runs
public class OutgoingCallTest extends CallTest {
    /**
     * Types the friend's full number, taps call and waits for OutgoingCall to be on top; the
     * session is read from VivaDService only after that.
     */
    private NgnAVSession dial() {
        home();
        open(1);
        phone.type("edt_dialedNumber", FRIEND_FULL);
        phone.tap("bt_makeCall");
        await(() -> phone.top() instanceof OutgoingCall);
        return VivaDService.currentAvSession;
    }

    @Test
    public void statusAndTimerFollowTheCallAndHangingUpRecordsIt() {
        NgnAVSession call = dial();
        await(() -> phone.text("textView26").equals("Ringing"));
        await(() -> phone.text("textView26").equals("On Call"));
        phone.tap("tab1");
        phone.tap("tab5");
        phone.tap("tab4");
        // All three flags hold only because the taps came after On Call; the second test shows
        // mute and hold being refused while the call still rings.
        assertTrue(call.isMicrophoneMute() && call.isLocalHeld() && call.isSpeakerOn());
        int before = seconds(phone.text("chm_call_timer"));
        phone.advance(Duration.ofSeconds(2));
        String shown = phone.text("chm_call_timer");
        // seconds keeps only the part after the colon, so a timer showing 00:05 gives 5 and 7 is
        // expected two seconds later.
        assertEquals(before + 2, seconds(shown));

        phone.tap("button17");
        assertTrue(phone.top() instanceof HomeScreen);
        List<Callhistory> calls = history();
        assertEquals(1, calls.size());
        assertEquals(Callhistory.DIALED_CALL, calls.get(0).getCalltype());
        assertEquals(FRIEND_FULL, calls.get(0).getRemotePartyNumber());
        // The recorded duration must equal the text read just before hanging up; no time is
        // advanced between that read and the tap.
        assertEquals(shown, calls.get(0).getDuration());
        // The end request reaches the backend asynchronously, hence await rather than a direct
        // check.
        await(() -> backend.calls().contains("\"end\""));
    }

    /**
     * Parses only what follows the first colon, so 01:07 gives 7 and the minutes are dropped;
     * without a colon indexOf gives -1 and the whole string is parsed.
     */
    private static int seconds(String timer) {
        return Integer.parseInt(timer.substring(timer.indexOf(':') + 1));
    }

    @Test
    public void muteAndHoldWaitForTheCallToConnect() {
        NgnAVSession call = dial();
        // Tapped while it still rings (no time passes between these taps).
        int toasts = ShadowToast.shownToastCount();
        // performClick is used instead of tap so the clock does not move and the call is still
        // ringing.
        phone.view("tab1").performClick();
        phone.view("tab5").performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Not allowed until the call is connected", phone.toast());
        // Mute and hold each raised one toast; the speaker tab is allowed before connection.
        phone.view("tab4").performClick();
        assertFalse(call.isConnected());
        assertFalse(call.isMicrophoneMute() || call.isLocalHeld());
        assertTrue(call.isSpeakerOn());
    }
}
