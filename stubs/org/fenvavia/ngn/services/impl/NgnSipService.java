// Stand-in for the NGN SIP stack's SIP service (org.fenvavia.ngn.services.impl): registers with the simulated SIP network.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.util.Log;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class NgnSipService implements INgnSipService {

    private static final String TAG = NgnSipService.class.getCanonicalName();

    private NgnSipStack mSipStack;
    private boolean mRegistered;

    @Override
    public synchronized boolean start() {
        return true;
    }

    @Override
    public synchronized NgnSipStack getSipStack() {
        return mSipStack;
    }

    @Override
    public synchronized boolean isRegistered() {
        return mRegistered;
    }

    /**
     * Registers at once, with no network traffic and no registration broadcast; the real service
     * sends a SIP REGISTER and reports the outcome later. unRegister and stopStack below likewise
     * only clear the flag.
     */
    @Override
    public synchronized boolean register(Context context) {
        NgnEngine engine = NgnEngine.getInstance();
        if (!engine.isStarted()) {
            Log.e(TAG, "Engine not started");
            return false;
        }
        INgnConfigurationService config = engine.getConfigurationService();
        String impi = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, null);
        String impu = config.getString(NgnConfigurationEntry.IDENTITY_IMPU, null);
        String pcscfHost = config.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, null);
        if (impi == null || impi.isEmpty() || NgnUriUtils.makeValidSipUri(impu) == null
                || pcscfHost == null || pcscfHost.isEmpty()) {
            Log.e(TAG, "Registration failed: identity or proxy host not committed");
            mRegistered = false;
            return false;
        }
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (mSipStack == null || (appContext != null && mSipStack.getContext() != appContext)) {
            mSipStack = new NgnSipStack(appContext != null ? appContext : context);
        }
        mRegistered = true;
        Log.i(TAG, "Registered as " + impu + " at " + pcscfHost);
        return true;
    }

    @Override
    public synchronized boolean unRegister() {
        mRegistered = false;
        return true;
    }

    @Override
    public synchronized boolean stopStack() {
        mRegistered = false;
        return true;
    }
}
