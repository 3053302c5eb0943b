// Stand-in for the Android framework's android.net.sip.SipAudioCall (split out of the platform jar used here): a call on the simulated SIP network.
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {

    /** Callbacks of a call; they come on the main looper. Override those wanted. */
    public static class Listener {

        public void onCalling(SipAudioCall call) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private final Context mContext;
    private final SipProfile mPeerProfile;
    private volatile Listener mListener;
    private boolean mInCall;
    private boolean mEnded;
    private boolean mOnHold;
    private boolean mMuted;

    SipAudioCall(Context context, SipProfile peerProfile, Listener listener) {
        mContext = context;
        mPeerProfile = peerProfile;
        mListener = listener;
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    public SipProfile getPeerProfile() {
        return mPeerProfile;
    }

    public synchronized boolean isInCall() {
        return mInCall;
    }

    synchronized boolean isEnded() {
        return mEnded;
    }

    /** Answers an incoming call; onCallEstablished follows. */
    public synchronized void answerCall(int timeout) throws SipException {
        if (mEnded) {
            throw new SipException("call has ended");
        }
        // The timeout is ignored here, and onCallEstablished always follows; on Android, a call
        // not established within timeout seconds ends in onError.
        if (!mInCall) {
            mInCall = true;
            post(Step.ESTABLISHED, 0);
        }
    }

    /**
     * Does nothing here, since there is no audio stream; on Android this starts the call's audio.
     */
    public void startAudio() {
    }

    public void toggleMute() {
        boolean muted;
        synchronized (this) {
            muted = mMuted = !mMuted;
        }
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.setMicrophoneMute(muted);
        }
    }

    public synchronized boolean isMuted() {
        return mMuted;
    }

    public synchronized void holdCall(int timeout) throws SipException {
        if (!mInCall) {
            throw new SipException("not in call");
        }
        mOnHold = true;
        post(Step.HELD, 0);
    }

    public synchronized void continueCall(int timeout) throws SipException {
        if (!mInCall) {
            throw new SipException("not in call");
        }
        mOnHold = false;
        post(Step.ESTABLISHED, 0);
    }

    public synchronized boolean isOnHold() {
        return mOnHold;
    }

    public void setSpeakerMode(boolean speakerMode) {
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerMode);
        }
    }

    /** Ends the call; onCallEnded follows. */
    public void endCall() throws SipException {
        end();
    }

    /** Releases the call: no more callbacks. */
    public void close() {
        mListener = null;
    }

    /** The call ends (here or at the far end); false when it had already ended. */
    synchronized boolean end() {
        if (mEnded) {
            return false;
        }
        mEnded = true;
        mInCall = false;
        mOnHold = false;
        post(Step.ENDED, 0);
        return true;
    }

    /** The far end of an outgoing call: it is being called, rings, then answers. */
    void dial(long stepMs) {
        post(Step.CALLING, 0);
        post(Step.RINGING_BACK, stepMs);
        post(Step.ANSWERED, 2 * stepMs);
    }

    private enum Step { CALLING, RINGING_BACK, ANSWERED, ESTABLISHED, HELD, ENDED }

    private void post(final Step step, long delayMs) {
        final Listener listener = mListener;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Listener current = step == Step.ENDED ? listener : mListener;
                synchronized (SipAudioCall.this) {
                    if (step != Step.ENDED && mEnded) {
                        return;
                    }
                    if (step == Step.ANSWERED) {
                        mInCall = true;
                    }
                }
                if (current == null) {
                    return;
                }
                switch (step) {
                    case CALLING:
                        current.onCalling(SipAudioCall.this);
                        break;
                    case RINGING_BACK:
                        current.onRingingBack(SipAudioCall.this);
                        break;
                    case ANSWERED:
                    case ESTABLISHED:
                        current.onCallEstablished(SipAudioCall.this);
                        break;
                    case HELD:
                        current.onCallHeld(SipAudioCall.this);
                        break;
                    case ENDED:
                        current.onCallEnded(SipAudioCall.this);
                        break;
                }
            }
        }, delayMs);
    }

    private AudioManager audioManager() {
        return mContext != null ? (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE) : null;
    }
}
