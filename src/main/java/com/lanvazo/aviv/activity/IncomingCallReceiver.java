/*
 * Takes an incoming SIP audio call out of the broadcast, stores it in the static incomingCall and
 * opens IncomingCallScreen. The screen's buttons then call Incoming_call to answer and the static
 * methods to mute, hold, switch the speaker or end. All state is static, so every instance and the
 * screen act on the one current call. A new broadcast replaces that call and resets the speaker
 * choice.
 */
package com.lanvazo.aviv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.util.Log;

import com.lanvazo.aviv.services.VivaService;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.UserDiallerCall;

/**
 * Receives the incoming calls of SIP stack 0 ("android.SipDemo.INCOMING_CALL", the PendingIntent
 * VivaService registers with), keeps the call and opens IncomingCallScreen. The call is answered
 * by Incoming_call() and controlled through the static methods.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

	private static final String TAG = IncomingCallReceiver.class.getCanonicalName();
	/**
	 * Seconds the answer may take before answerCall gives up, since SipAudioCall measures its
	 * timeout in seconds.
	 */
	private static final int CALL_TIMEOUT = 30;

	private static volatile SipAudioCall incomingCall;
	/**
	 * Speaker choice. SpeakerMode can toggle it even before the call is answered, and
	 * Incoming_call applies it when it answers.
	 */
	private static boolean speakerOn = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The manager is made here when VivaService holds none, so takeAudioCall can run even
			// if the service has not set it.
			if (VivaService.manager == null) {
				VivaService.manager = SipManager.newInstance(context);
			}
			SipAudioCall.Listener listener = new SipAudioCall.Listener() {
				@Override
				public void onCallEnded(SipAudioCall call) {
					// The far end hung up: the call is released; the screens end it by their buttons.
					if (incomingCall == call) {
						// Only the call that is still stored is cleared, so a late end event from
						// an earlier call leaves a newer call in place.
						incomingCall = null;
						call.close();
					}
				}
			};
			SipAudioCall call = VivaService.manager.takeAudioCall(intent, listener);
			incomingCall = call;
			// Each new call starts on the earpiece, whatever the previous call used.
			speakerOn = false;
			GlobalVariable.callPeerNumber = call.getPeerProfile().getUserName();
			Log.i(TAG, "Incoming call from " + GlobalVariable.callPeerNumber);

			Intent screen = new Intent(context, IncomingCallScreen.class);
			// Needed to start an activity from a receiver's context, which is not an activity.
			screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screen);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure after the call is stored ends that call, so it is not left ringing with no
			// screen.
			End_call();
		}
	}

	/** Answers the incoming call. */
	public void Incoming_call() {
		try {
			SipAudioCall call = incomingCall;
			if (call != null) {
				call.answerCall(CALL_TIMEOUT);
				call.startAudio();
				call.setSpeakerMode(speakerOn);
				// toggleMute flips the state, so it runs only when the call is muted; this leaves
				// the answered call unmuted.
				if (call.isMuted()) {
					call.toggleMute();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ends (or declines) the call; does nothing when there is none. */
	public static void End_call() {
		// Clearing the field before ending makes the listener's identity check fail, so the
		// listener does not close this call a second time.
		SipAudioCall call = incomingCall;
		incomingCall = null;
		UserDiallerCall.end(call);
	}

	public static void Mute() {
		if (incomingCall != null) {
			// This is a toggle, so a second press restores the previous state.
			incomingCall.toggleMute();
		}
	}

	public static void Hold() {
		UserDiallerCall.hold(incomingCall);
	}

	public static void SpeakerMode() {
		speakerOn = !speakerOn;
		if (incomingCall != null) {
			incomingCall.setSpeakerMode(speakerOn);
		}
	}
}
