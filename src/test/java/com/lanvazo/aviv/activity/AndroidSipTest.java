/*
 * Tests stack 0, the Android SIP path, end to end on the phone: choosing the stack in settings,
 * the OTP login that brings up VivaService, outgoing and incoming calls, their controls, hang-ups
 * and call history. Before each test the stack-0 statics are cleared as in a new process. After
 * each test the SIP side hangs up and the current stack goes back to 1. The helpers log in on
 * stack 0, ring the phone from FRIEND, check that a call timer follows the clock, tap mute, hold
 * and speaker, and end a call while checking its single history row.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.services.VivaService;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.HomeScreen;
import com.lanvazo.aviv.utils.MySharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import aviv.device.Phone;

/** Stack 0: Android's SIP service (VivaService, UserDiallerCall, IncomingCallReceiver). */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows show (as on the start): the call timers run
public class AndroidSipTest extends CallTest {
    /** As in a new process (the customer's details are in the preferences): no stack-0 profile, no login yet. */
    @Before
    public void noAndroidSipYet() {
        // VivaService keeps the manager and the profile in statics, and LoggedIn.as sets
        // Login_mobileno. Without clearing them, a test would start from the previous test's
        // login.
        VivaService.manager = null;
        VivaService.me = null;
        GlobalVariable.Login_mobileno = null;
    }

    @After
    public void backToTheDefaultStack() {
        // Ends any call still up on the SIP side, so no call carries over into the next test.
        SipManager.remoteHangUp();
        GlobalVariable.CURRENT_SIP_STACK = 1;
    }

    private Activity start(Class<? extends Activity> screen) {
        return phone.start(new Intent().setComponent(new ComponentName(phone.app, screen)));
    }

    private String chosenStack() {
        // Gives the text of the spinner's selected row, for example "App SIP stack" or "Android
        // SIP".
        return ((Spinner) phone.view("sp_selectstack")).getSelectedItem().toString();
    }

    /** The customer picks Android SIP, then logs in with an OTP (the login starts VivaService). */
    private void logInOnAndroidSip() throws Exception {
        // Row 0 of the spinner is Android SIP, as the settings test shows. Going back leaves the
        // settings before the login screen opens.
        start(SipStackSettings.class);
        phone.tapRow("sp_selectstack", 0, false);
        phone.back();
        // The OTP is requested directly from the backend, so backend.otp(ME) has one to hand to
        // the login screen.
        LoggedIn.call(backend, "GET", "/registration/login/sendotp/" + ME, null);
        start(LoginOTP.class);
        phone.type("otp_code", backend.otp(ME));
        phone.tap("otp_go");
        // Done only when the home screen is on top and VivaService holds a profile.
        await(() -> phone.top() instanceof HomeScreen && VivaService.me != null);
    }

    private SipAudioCall ringing() {
        // The caller's full number must be shown. The returned call is SipManager's last call,
        // which is this incoming one.
        device.call(FRIEND_FULL);
        await(() -> phone.top() instanceof IncomingCallScreen);
        assertEquals(FRIEND_FULL, phone.text("textView1"));
        return SipManager.lastCall();
    }

    private boolean speakerOn() {
        return ((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    /** The call's timer moves on with the phone's clock (a tick may wait for the next frame). */
    private void assertTimerRuns(String id) {
        int before = seconds(phone.text(id));
        phone.advance(Duration.ofSeconds(2));
        phone.settle(Duration.ofMillis(50));
        int after = seconds(phone.text(id));
        // After 2 seconds the timer shows 2 more, or 3 more when a tick that was due before the
        // advance lands on the next frame. For example, 00:05 becomes 00:07 or 00:08.
        assertTrue(before + " then " + after, after == before + 2 || after == before + 3);
    }

    /** Mute, hold and speaker, tapped in turn, act on the call and each show its own state: on. */
    private void assertControlsActOn(SipAudioCall call) {
        // tab1 is mute, tab5 is hold and tab4 is speaker. All three start off, so one tap each
        // turns them on.
        phone.tap("tab1");
        phone.tap("tab5");
        phone.tap("tab4");
        assertTrue(call.isMuted() && call.isOnHold() && speakerOn());
        // Each button must also show its "on" drawable, identified by the resource it was created
        // from.
        assertEquals(R.drawable.mute_sel_hover, shadowOf(phone.view("tab1").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.hold_home_hover, shadowOf(phone.view("tab5").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.speaker_home_hover, shadowOf(phone.view("tab4").getBackground()).getCreatedFromResId());
    }

    /** The end button closes the call and goes home; the one call recorded has this type and the shown duration. */
    private Callhistory endedAndRecordedAs(String type, String shownDuration) {
        phone.tap("button17");
        // The end button returns home at once, and SipManager then has no call left.
        assertTrue(phone.top() instanceof HomeScreen);
        assertNull(SipManager.lastCall());
        List<Callhistory> calls = history();
        assertEquals(1, calls.size());
        assertEquals(type, calls.get(0).getCalltype());
        assertEquals(shownDuration, calls.get(0).getDuration());
        return calls.get(0);
    }

    private static int seconds(String timer) {
        // Reads only the part after the first colon, so "01:07" gives 7 and the minutes are
        // dropped.
        return Integer.parseInt(timer.substring(timer.indexOf(':') + 1));
    }

    @Test
    public void theChosenStackIsSavedAndTheLoginRegistersTheCustomerOnIt() throws Exception {
        start(SipStackSettings.class);
        // LoggedIn.as wrote 1, which shows as "App SIP stack".
        assertEquals("App SIP stack", chosenStack());
        phone.tapRow("sp_selectstack", 0, false);
        // The default of 1 in this read means a 0 can only come from the tap having been saved.
        assertEquals(0, MySharedPreference.readInteger(phone.app, "sipstackselect", 1));
        phone.back();
        // Reopening the screen reads the saved choice back into the spinner.
        start(SipStackSettings.class);
        assertEquals("Android SIP", chosenStack());
        phone.back();

        logInOnAndroidSip();
        // The profile's URI is built from the number and the SIP server address that the app
        // configuration saved, and its password is the saved SIP password.
        assertEquals("sip:" + ME + "@" + MySharedPreference.readString(phone.app, "sipserverIp", null),
                VivaService.me.getUriString());
        assertEquals(MySharedPreference.readString(phone.app, "sipPassword", null), VivaService.me.getPassword());
        // Stack 0 does not start VivaDService, the service of the other stack.
        assertFalse(phone.services.containsKey(VivaDService.class));
        // Ringing succeeds only if the profile was opened to take incoming calls.
        ringing(); // the profile was opened with the incoming-call PendingIntent
    }

    @Test
    public void outgoingCallFollowsTheCallAndItsControlsActOnIt() throws Exception {
        logInOnAndroidSip();
        open(1);
        phone.type("edt_dialedNumber", FRIEND_FULL);
        phone.tap("bt_makeCall");
        await(() -> phone.top() instanceof OutgoingCallScreen);
        // The status passes through Ringing first. The timer becoming visible marks the
        // connection, and by then the status reads Connected.
        await(() -> phone.text("textView26").equals("Ringing"));
        await(() -> phone.view("chm_call_timer").getVisibility() == View.VISIBLE);
        assertEquals("Connected", phone.text("textView26"));
        assertTimerRuns("chm_call_timer");

        SipAudioCall call = SipManager.lastCall();
        assertControlsActOn(call);

        // Read right before the end button, because the history row must hold the duration shown
        // at that moment.
        String shown = phone.text("chm_call_timer");
        assertEquals(FRIEND_FULL, endedAndRecordedAs(Callhistory.DIALED_CALL, shown).getRemotePartyNumber());
    }

    @Test
    public void theFarEndHangingUpClosesTheOutgoingCallAndRecordsIt() throws Exception {
        logInOnAndroidSip();
        open(1);
        phone.type("edt_dialedNumber", FRIEND_FULL);
        phone.tap("bt_makeCall");
        await(() -> phone.top() instanceof OutgoingCallScreen && phone.text("textView26").equals("Connected"));
        // The far end hangs up with no tap on the phone. The screen must close on its own and
        // still record the call.
        device.hangUp();
        await(() -> phone.top() instanceof HomeScreen);
        assertEquals(1, history().size());
    }

    @Test
    public void answeredCallShowsTheCallersPictureAndItsControlsActOnIt() throws Exception {
        // A 37 by 23 picture is uploaded for FRIEND before the login. A width of 37 in the image
        // view proves that this picture was shown.
        BufferedImage picture = new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        JsonObject upload = new JsonObject();
        upload.addProperty("content", Base64.getEncoder().encodeToString(png.toByteArray()));
        LoggedIn.call(backend, "POST", "/customer/uploadpic/" + FRIEND, upload);
        logInOnAndroidSip();

        SipAudioCall call = ringing();
        // button2 answers the call and opens IncomingCallView at once; the wait that follows is
        // for the call to become active.
        phone.tap("button2");
        assertTrue(phone.top() instanceof IncomingCallView);
        await(call::isInCall);
        await(() -> ((ImageView) phone.view("imageView1")).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) phone.view("imageView1")).getDrawable()).getBitmap().getWidth() == 37);
        assertTimerRuns("textView26");

        assertControlsActOn(call);

        // Read before ending, because the history row must hold the duration shown at the end.
        String shown = phone.text("textView26");
        ((IncomingCallView) phone.top()).currentTime = "00:00 AM"; // the time the call was answered, long ago
        // the end is the time of the end button
        assertNotEquals("00:00 AM", endedAndRecordedAs(Callhistory.RECEIVED_CALL, shown).getEndtime());
    }

    @Test
    public void anAnsweredCallScreenClosedOtherwiseStopsItsTimer() throws Exception {
        logInOnAndroidSip();
        ringing();
        phone.tap("button2");
        Activity screen = phone.top();
        TextView timer = screen.findViewById(R.id.textView26);
        // The screen is closed directly instead of with the end button. Its timer view is kept so
        // it can be read afterwards.
        screen.finish();
        // Lets the destruction run before the timer text is taken.
        phone.settle(Duration.ofMillis(100));
        String shown = timer.getText().toString();
        phone.advance(Duration.ofSeconds(3));
        // Three seconds later the text is unchanged, so the timer stopped with the screen.
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void anAnsweredCallerWhoIsNoCustomerGetsTheBackendsMessage() throws Exception {
        logInOnAndroidSip();
        // This number was never registered on the backend. Answering it asks the backend, and the
        // toast carries the backend's message.
        device.call("919000000001");
        await(() -> phone.top() instanceof IncomingCallScreen);
        phone.tap("button2");
        await(() -> "919000000001 is not a Joy customer".equals(phone.toast()));
    }

    @Test
    public void declinedRepliedOrPostponedCallsEndAsMissed() throws Exception {
        logInOnAndroidSip();
        ringing();
        // end declines the call and goes straight home with no call left.
        phone.tap("end");
        assertTrue(phone.top() instanceof HomeScreen);
        assertNull(SipManager.lastCall());

        ringing();
        // reply_msg also ends the call, and the backend receives an SMS to the caller that carries
        // the logged-in customer's name.
        phone.tap("reply_msg");
        assertNull(SipManager.lastCall());
        await(() -> "Asha Rao can't take your call now and will call you back.".equals(backend.sms(FRIEND_FULL)));

        ringing();
        // reminder_me ends the call and schedules a notification.
        phone.tap("reminder_me");
        assertNull(SipManager.lastCall());
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is shown after 4 minutes, and one notification appears by 5 minutes.
        phone.advance(Duration.ofMinutes(4));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        phone.advance(Duration.ofMinutes(1));
        assertEquals("Call back: You asked to be reminded to call back " + FRIEND_FULL + ".",
                Phone.notification(shadowOf(notifications).getAllNotifications().get(0)));

        // All three ways of not answering leave a missed-call row with the caller's full number,
        // so there are three rows.
        List<Callhistory> calls = history();
        assertEquals(3, calls.size());
        for (Callhistory missed : calls) {
            assertEquals(Callhistory.MISSED_CALL, missed.getCalltype());
            assertEquals(FRIEND_FULL, missed.getRemotePartyNumber());
        }
    }
}
