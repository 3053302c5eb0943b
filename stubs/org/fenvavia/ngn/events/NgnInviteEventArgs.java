// Stand-in for the NGN SIP stack's NgnInviteEventArgs (org.fenvavia.ngn.events): a session's state change, sent as a broadcast.
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;

public class NgnInviteEventArgs implements Parcelable {

    public static final String ACTION_INVITE_EVENT = "org.fenvavia.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";
    public static final String EXTRA_EMBEDDED = "org.fenvavia.ngn.events.EXTRA_EMBEDDED";

    private final long mSessionId;
    private final InviteState mEventType;

    public NgnInviteEventArgs(long sessionId, InviteState eventType) {
        mSessionId = sessionId;
        mEventType = eventType;
    }

    private NgnInviteEventArgs(Parcel in) {
        mSessionId = in.readLong();
        mEventType = InviteState.valueOf(in.readString());
    }

    public long getSessionId() {
        return mSessionId;
    }

    /** The state the session entered with this event. */
    public InviteState getEventType() {
        return mEventType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSessionId);
        dest.writeString(mEventType.name());
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        @Override
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in);
        }

        @Override
        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };
}
