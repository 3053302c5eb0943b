// Stand-in for the NGN SIP stack's INgnSipService (org.fenvavia.ngn.services): registration with the SIP network.
package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipStack;

public interface INgnSipService {

    boolean start();

    /** The stack made by the last register(Context), or null before. */
    NgnSipStack getSipStack();

    boolean isRegistered();

    /** Succeeds only when the engine is started and IDENTITY_IMPI, IDENTITY_IMPU and NETWORK_PCSCF_HOST are committed. */
    boolean register(Context context);

    boolean unRegister();

    boolean stopStack();
}
