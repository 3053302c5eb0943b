// Stand-in for the Android framework's android.net.sip.SipManager (split out of the platform jar used here): the device's SIP service on a simulated SIP network.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SipManager {

    private static final String TAG = "SipManager";
    private static final String EXTRA_CALL_ID = "android.net.sip.extra.CALL_ID";
    /** Delay of each step of the network and the far end (registration, ringing, answering) on the main looper. */
    public static final long STEP_MS = 500;
    private static final int REGISTRATION_EXPIRY_SECONDS = 3600;

    /** A profile opened with open(): its incoming-call PendingIntent and registration. */
    private static class OpenProfile {
        SipProfile profile;
        PendingIntent incomingCallPendingIntent;
        SipRegistrationListener listener;
        boolean registered;
    }

    private static final Map<String, OpenProfile> sOpen = new LinkedHashMap<String, OpenProfile>();
    private static final Map<String, SipAudioCall> sCalls = new LinkedHashMap<String, SipAudioCall>();
    private static int sNextCallId = 1;

    private final Context mContext;

    private SipManager(Context context) {
        mContext = context;
    }

    /** Null when the device has no SIP API (feature android.software.sip). */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context.getApplicationContext()) : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature("android.software.sip");
    }

    public static boolean isVoipSupported(Context context) {
        return isApiSupported(context) && context.getPackageManager().hasSystemFeature("android.software.sip.voip");
    }

    /** Opens the profile for calls and registers it: listener.onRegistering, then onRegistrationDone, on the main looper. */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener)
            throws SipException {
        if (localProfile == null) {
            throw new SipException("null profile");
        }
        final String uri = localProfile.getUriString();
        OpenProfile open = new OpenProfile();
        open.profile = localProfile;
        open.incomingCallPendingIntent = incomingCallPendingIntent;
        open.listener = listener;
        synchronized (SipManager.class) {
            sOpen.remove(uri);
            sOpen.put(uri, open);
        }
        final OpenProfile opened = open;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SipRegistrationListener l = listenerOf(opened);
                if (l != null) {
                    l.onRegistering(uri);
                }
            }
        });
        // Registration here always succeeds one STEP_MS after open, and onRegistrationFailed is
        // never called; on Android, a SIP server is asked and may refuse, which gives
        // onRegistrationFailed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SipRegistrationListener l;
                synchronized (SipManager.class) {
                    if (sOpen.get(uri) != opened) {
                        return;
                    }
                    opened.registered = true;
                    l = opened.listener;
                }
                if (l != null) {
                    l.onRegistrationDone(uri, REGISTRATION_EXPIRY_SECONDS);
                }
            }
        }, STEP_MS);
    }

    private static SipRegistrationListener listenerOf(OpenProfile open) {
        synchronized (SipManager.class) {
            return sOpen.containsValue(open) ? open.listener : null;
        }
    }

    /** Sets the registration listener of an opened profile; told at once (main looper) when it is already registered. */
    public void setRegistrationListener(final String localProfileUri, final SipRegistrationListener listener)
            throws SipException {
        final boolean registered;
        synchronized (SipManager.class) {
            OpenProfile open = sOpen.get(localProfileUri);
            if (open == null) {
                throw new SipException("profile not opened: " + localProfileUri);
            }
            open.listener = listener;
            registered = open.registered;
        }
        if (registered && listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onRegistrationDone(localProfileUri, REGISTRATION_EXPIRY_SECONDS);
                }
            });
        }
    }

    /** Closes the profile: it is unregistered and gets no more calls. */
    public void close(String localProfileUri) throws SipException {
        synchronized (SipManager.class) {
            sOpen.remove(localProfileUri);
        }
    }

    /** Calls peerProfileUri; the far end rings and answers (listener.onCalling, onRingingBack, onCallEstablished on the main looper). */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener,
            int timeout) throws SipException {
        SipProfile peer;
        try {
            SipProfile.fromUri(localProfileUri);
            peer = SipProfile.fromUri(peerProfileUri);
        } catch (ParseException e) {
            throw new SipException("invalid SIP URI", e);
        }
        SipAudioCall call = new SipAudioCall(mContext, peer, listener);
        synchronized (SipManager.class) {
            sCalls.put(String.valueOf(sNextCallId++), call);
        }
        // The timeout is ignored here, and the callee always rings back and then answers, one and
        // two STEP_MS later; on Android, the callee may not answer, and a call with no response
        // within timeout seconds ends in onError.
        call.dial(STEP_MS);
        return call;
    }

    /** The incoming call of an intent sent to the PendingIntent given to open(). */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        String callId = incomingCallIntent != null ? incomingCallIntent.getStringExtra(EXTRA_CALL_ID) : null;
        SipAudioCall call;
        synchronized (SipManager.class) {
            call = callId != null ? sCalls.get(callId) : null;
        }
        if (call == null || call.isEnded()) {
            throw new SipException("no incoming call in intent");
        }
        call.setListener(listener);
        return call;
    }

    /**
     * The far end (device console, tests) calls the last opened profile that has an incoming-call
     * PendingIntent: that PendingIntent is sent with the call's id. Returns the call, or null when
     * no such profile is open or fromUserName is not a valid SIP user.
     */
    public static SipAudioCall receiveCall(Context context, String fromUserName) {
        OpenProfile target = null;
        synchronized (SipManager.class) {
            for (OpenProfile open : sOpen.values()) {
                if (open.incomingCallPendingIntent != null) {
                    target = open;
                }
            }
        }
        if (target == null) {
            Log.e(TAG, "No incoming call: no profile open");
            return null;
        }
        SipAudioCall call;
        String callId;
        try {
            SipProfile peer = new SipProfile.Builder(fromUserName, target.profile.getSipDomain()).build();
            call = new SipAudioCall(context.getApplicationContext(), peer, null);
        } catch (ParseException e) {
            Log.e(TAG, "No incoming call: invalid caller " + fromUserName);
            return null;
        }
        synchronized (SipManager.class) {
            callId = String.valueOf(sNextCallId++);
            sCalls.put(callId, call);
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_CALL_ID, callId);
        try {
            target.incomingCallPendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "No incoming call: PendingIntent cancelled");
            call.end();
            return null;
        }
        return call;
    }

    /** The newest call placed or received that has not ended, as the far end sees it (tests); else null. */
    public static synchronized SipAudioCall lastCall() {
        SipAudioCall last = null;
        for (SipAudioCall call : sCalls.values()) {
            last = call.isEnded() ? last : call;
        }
        return last;
    }

    /** The far end (device console, tests) hangs up every call that has not ended; returns how many. */
    public static int remoteHangUp() {
        List<SipAudioCall> calls;
        synchronized (SipManager.class) {
            calls = new ArrayList<SipAudioCall>(sCalls.values());
            sCalls.clear();
        }
        int ended = 0;
        for (SipAudioCall call : calls) {
            if (call.end()) {
                ended++;
            }
        }
        return ended;
    }
}
