// Stand-in for the NGN SIP stack's NgnInviteSession (org.fenvavia.ngn.sip): a session's id, state and remote party.
package org.fenvavia.ngn.sip;

import java.util.concurrent.atomic.AtomicLong;

public abstract class NgnInviteSession {

    public enum InviteState {
        NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
    }

    private static final AtomicLong sNextId = new AtomicLong(1);

    private final long mId = sNextId.getAndIncrement();
    private volatile InviteState mState = InviteState.NONE;
    private volatile String mRemotePartyUri;

    public long getId() {
        return mId;
    }

    public InviteState getState() {
        return mState;
    }

    protected void setState(InviteState state) {
        mState = state;
    }

    public boolean isConnected() {
        return mState == InviteState.INCALL;
    }

    /** The remote party's SIP URI, e.g. "sip:919876543210@host". */
    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    /** The user part of the remote party's URI (the number). */
    public String getRemotePartyDisplayName() {
        String uri = mRemotePartyUri;
        if (uri == null) {
            return null;
        }
        int colon = uri.indexOf(':');
        int at = uri.indexOf('@');
        return (colon >= 0 && at > colon) ? uri.substring(colon + 1, at) : uri;
    }

    protected void setRemotePartyUri(String uri) {
        mRemotePartyUri = uri;
    }
}
