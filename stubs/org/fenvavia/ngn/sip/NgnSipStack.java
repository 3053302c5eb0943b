// Stand-in for the NGN SIP stack's NgnSipStack (org.fenvavia.ngn.sip): the registered stack; its sessions' events go out through its context.
package org.fenvavia.ngn.sip;

import android.content.Context;

public class NgnSipStack {

    private final Context mContext;

    public NgnSipStack(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
