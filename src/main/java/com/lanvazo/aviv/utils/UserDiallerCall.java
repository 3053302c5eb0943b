/*
 * Places one outgoing SIP call through VivaService's manager and profile, and reports its progress
 * to OutgoingCallScreen's static methods. Usermake_call resets the per-call flags and stores the
 * call. The shared listener then posts every screen update to the main thread, and each update
 * first checks that its call is still the stored one, so callbacks of a replaced or ended call are
 * ignored. End_call clears the stored call before ending it, which is how remoteEnd tells a local
 * hang-up from the far end's. Mute, hold and speaker act on the stored call, while hold and end
 * also accept any other call.
 */
package com.lanvazo.aviv.utils;

import android.content.Context;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvazo.aviv.activity.OutgoingCallScreen;
import com.lanvazo.aviv.services.VivaService;

/**
 * The outgoing call of SIP stack 0 (Android SIP, registered by VivaService), driving
 * OutgoingCallScreen.
 */
public class UserDiallerCall {

	private static final String TAG = UserDiallerCall.class.getCanonicalName();
	/**
	 * Seconds, passed as the timeout to makeAudioCall, holdCall and continueCall.
	 */
	private static final int CALL_TIMEOUT = 30;

	private static volatile SipAudioCall call;
	/**
	 * Kept apart from the call so that a choice made before the call connects is applied when
	 * audio starts in onCallEstablished.
	 */
	private static boolean speakerOn = false;
	// onCallEstablished comes again after a resume from hold; the timer starts only once.
	private static boolean established = false;

	/**
	 * Creates the manager lazily when VivaService has none. Any failure, including no profile in
	 * VivaService.me, leaves no stored call and shows "Call failed".
	 */
	public static void Usermake_call(Context context, String sipUri) {
		try {
			if (VivaService.manager == null) {
				VivaService.manager = SipManager.newInstance(context);
			}
			// Both flags are reset before makeAudioCall, because the listener may report this call
			// established as soon as it exists.
			speakerOn = false;
			established = false;
			call = VivaService.manager.makeAudioCall(VivaService.me.getUriString(), sipUri, listener, CALL_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Unable to make the call to " + sipUri);
			call = null;
			onMain(new Runnable() {
				public void run() {
					OutgoingCallScreen.setCallStatus("Call failed");
				}
			});
		}
	}

	private static final SipAudioCall.Listener listener = new SipAudioCall.Listener() {

		@Override
		public void onRingingBack(SipAudioCall ringing) {
			onMain(new Runnable() {
				public void run() {
					OutgoingCallScreen.setCallStatus("Ringing");
				}
			});
		}

		@Override
		public void onCallEstablished(final SipAudioCall connected) {
			try {
				connected.startAudio();
				// Audio setup errors are only printed; the screen still switches to Connected
				// below.
				connected.setSpeakerMode(speakerOn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			onMain(new Runnable() {
				public void run() {
					// Does nothing for a callback of a call that has since been replaced or ended.
					// A second establishment, such as a resume from hold, does not restart the
					// timer.
					if (call != connected || established) {
						return;
					}
					established = true;
					OutgoingCallScreen.setCallStatus("Connected");
					OutgoingCallScreen.startTimer();
				}
			});
		}

		@Override
		public void onCallEnded(SipAudioCall ended) {
			remoteEnd(ended, "Call ended");
		}

		@Override
		public void onError(SipAudioCall failed, int errorCode, String errorMessage) {
			Log.e(TAG, "Call error " + errorCode + " : " + errorMessage);
			// An error is handled like the far end hanging up; only the status text differs.
			remoteEnd(failed, "Call failed");
		}
	};

	/** The far end ended the call (or it failed): as the end button does. */
	private static void remoteEnd(final SipAudioCall ended, final String status) {
		// The check against the stored call and the screen teardown run together as one task on
		// the main thread. The stored call is not cleared here.
		onMain(new Runnable() {
			public void run() {
				// A call ended here has already been cleared by End_call.
				if (call == null || call != ended) {
					return;
				}
				OutgoingCallScreen.setCallStatus(status);
				OutgoingCallScreen.clear_outgoingcall();
				if (OutgoingCallScreen.outGoingCallScreen != null) {
					OutgoingCallScreen.outGoingCallScreen.finish();
				}
			}
		});
	}

	private static void onMain(Runnable r) {
		// Makes a new Handler on the main looper for each post. Posting from the main thread still
		// defers the task until the current one returns.
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void Mute() {
		if (call != null) {
			// Does nothing when no call is stored. Because it toggles, a second tap unmutes.
			call.toggleMute();
		}
	}

	public static void Hold() {
		hold(call);
	}

	/** Holds the call, or takes it off hold; also for the incoming call (IncomingCallReceiver). */
	public static void hold(SipAudioCall call) {
		try {
			if (call != null) {
				// A held call is continued and any other call is held. Errors are printed and
				// swallowed, so a failed toggle leaves the state as it was.
				if (call.isOnHold()) {
					call.continueCall(CALL_TIMEOUT);
				} else {
					call.holdCall(CALL_TIMEOUT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SpeakerMode() {
		// The flag flips even when no call is stored, but Usermake_call resets it to off for the
		// next call.
		speakerOn = !speakerOn;
		if (call != null) {
			call.setSpeakerMode(speakerOn);
		}
	}

	/** Ends the current call; does nothing when there is none. */
	public static void End_call() {
		// The field is cleared before endCall. The onCallEnded that follows then finds no matching
		// call, so remoteEnd leaves the screen to the caller of End_call.
		SipAudioCall ending = call;
		call = null;
		end(ending);
	}

	/** Ends and releases a call; also for the incoming call (IncomingCallReceiver). */
	public static void end(SipAudioCall call) {
		if (call != null) {
			try {
				// An endCall failure is only printed, and close still runs, so the call is always
				// released.
				call.endCall();
			} catch (Exception e) {
				e.printStackTrace();
			}
			call.close();
		}
	}
}
