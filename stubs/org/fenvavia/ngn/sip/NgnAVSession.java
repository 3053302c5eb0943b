// Stand-in for the NGN SIP stack's NgnAVSession (org.fenvavia.ngn.sip): an audio call on the simulated SIP network.
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class NgnAVSession extends NgnInviteSession {

    private static final String TAG = NgnAVSession.class.getCanonicalName();
    /** Delay of each of the far end's steps (ringing, answering) on the main looper. */
    public static final long FAR_END_STEP_MS = 500;

    private static final Map<Long, NgnAVSession> sSessions = new HashMap<Long, NgnAVSession>();

    private final NgnSipStack mSipStack;
    private final NgnMediaType mMediaType;
    private final Context mEventContext;
    private volatile Context mContext;
    private int mRefCount = 1;
    private boolean mLocalHeld;
    private boolean mMicrophoneMute;
    private boolean mSpeakerOn;

    private NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType, Context eventContext) {
        mSipStack = sipStack;
        mMediaType = mediaType;
        mEventContext = eventContext;
        synchronized (sSessions) {
            sSessions.put(getId(), this);
        }
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        return new NgnAVSession(sipStack, mediaType, sipStack != null ? sipStack.getContext() : null);
    }

    /** The session with this id (as in NgnInviteEventArgs.getSessionId()), or null. */
    public static NgnAVSession getSession(long id) {
        synchronized (sSessions) {
            return sSessions.get(id);
        }
    }

    /**
     * The far end calls this device (device console, tests): a new session in state INCOMING,
     * broadcast through context. Null when the stack is not registered or the number makes no SIP URI.
     */
    public static NgnAVSession receiveCall(Context context, String fromNumber) {
        INgnSipService sipService = NgnEngine.getInstance().getSipService();
        if (!sipService.isRegistered() || fromNumber == null) {
            Log.e(TAG, "No incoming call: not registered or no caller");
            return null;
        }
        String uri = fromNumber.startsWith("sip:") ? fromNumber : String.format("sip:%s@%s", fromNumber,
                NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, ""));
        uri = NgnUriUtils.makeValidSipUri(uri);
        if (uri == null) {
            Log.e(TAG, "No incoming call: invalid caller " + fromNumber);
            return null;
        }
        NgnSipStack stack = sipService.getSipStack();
        Context eventContext = context != null ? context.getApplicationContext() : stack.getContext();
        NgnAVSession session = new NgnAVSession(stack, NgnMediaType.Audio, eventContext);
        session.setRemotePartyUri(uri);
        session.changeState(InviteState.INCOMING);
        return session;
    }

    /** Places the call; false unless the stack is registered and the URI is valid. The callee rings, then answers. */
    public boolean makeCall(String remoteUri) {
        String uri = NgnUriUtils.makeValidSipUri(remoteUri);
        if (mSipStack == null || !NgnEngine.getInstance().getSipService().isRegistered() || uri == null
                || getState() != InviteState.NONE) {
            return false;
        }
        // No INVITE goes out. The callee's ringing and answer are faked as state changes posted on
        // the main looper 500 and 1000 ms from now. The real session follows the far end's SIP
        // responses instead.
        setRemotePartyUri(uri);
        changeState(InviteState.INPROGRESS);
        farEndStep(InviteState.INPROGRESS, InviteState.REMOTE_RINGING, FAR_END_STEP_MS);
        farEndStep(InviteState.REMOTE_RINGING, InviteState.INCALL, 2 * FAR_END_STEP_MS);
        return true;
    }

    /** Answers an incoming call: the far end's acknowledgement connects it a step later, as for outgoing calls. */
    public boolean acceptCall() {
        if (getState() != InviteState.INCOMING) {
            return false;
        }
        // No SIP answer is sent; only the state moves to INCALL after FAR_END_STEP_MS.
        farEndStep(InviteState.INCOMING, InviteState.INCALL, FAR_END_STEP_MS);
        return true;
    }

    /** Ends (or rejects) the call from this side. */
    public boolean hangUpCall() {
        // Sends no BYE or rejection; only the local state becomes TERMINATED.
        return terminate();
    }

    /** The far end hangs up (device console, tests). */
    public boolean remoteHangUp() {
        return terminate();
    }

    private synchronized boolean terminate() {
        if (getState() == InviteState.TERMINATED) {
            return false;
        }
        mLocalHeld = false;
        changeState(InviteState.TERMINATED);
        return true;
    }

    public synchronized boolean holdCall() {
        if (!isConnected()) {
            return false;
        }
        // Only records the hold; no re-INVITE is sent and the state stays INCALL, unlike the real
        // session.
        mLocalHeld = true;
        return true;
    }

    public synchronized boolean resumeCall() {
        if (!isConnected()) {
            return false;
        }
        mLocalHeld = false;
        return true;
    }

    public synchronized boolean isLocalHeld() {
        return mLocalHeld;
    }

    public void setMicrophoneMute(boolean mute) {
        synchronized (this) {
            mMicrophoneMute = mute;
        }
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    public synchronized boolean isMicrophoneMute() {
        return mMicrophoneMute;
    }

    public void setSpeakerphoneOn(boolean speakerOn) {
        synchronized (this) {
            mSpeakerOn = speakerOn;
        }
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerOn);
        }
    }

    public synchronized boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public synchronized int incRef() {
        return ++mRefCount;
    }

    public synchronized int decRef() {
        return --mRefCount;
    }

    private AudioManager audioManager() {
        Context context = eventContext();
        return context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    private Context eventContext() {
        return mEventContext != null ? mEventContext : mContext;
    }

    /** Sets the state, then sends it as a normal broadcast of ACTION_INVITE_EVENT. */
    private void changeState(InviteState state) {
        // The session broadcasts each change itself, where the real stack raises these events from
        // SIP traffic.
        setState(state);
        Context context = eventContext();
        if (context == null) {
            Log.e(TAG, "No context to send " + state + " of session " + getId());
            return;
        }
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(getId(), state));
        context.sendBroadcast(intent);
    }

    /** The far end moves the call from one state to the next after a delay, unless it has moved on (e.g. hung up). */
    private void farEndStep(final InviteState from, final InviteState to, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (NgnAVSession.this) {
                    if (getState() == from) {
                        changeState(to);
                    }
                }
            }
        }, delayMs);
    }
}
