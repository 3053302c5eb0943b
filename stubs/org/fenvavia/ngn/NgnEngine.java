// Stand-in for the NGN SIP stack's NgnEngine (org.fenvavia.ngn): pure Java, safe to make at class-load time.
package org.fenvavia.ngn;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.services.impl.NgnSoundService;

public class NgnEngine {

    private static NgnEngine sInstance;

    private final INgnConfigurationService mConfigurationService = new NgnConfigurationService();
    private final INgnSipService mSipService = new NgnSipService();
    private final NgnSoundService mSoundService = new NgnSoundService();
    private volatile boolean mStarted;

    private NgnEngine() {
    }

    public static synchronized NgnEngine getInstance() {
        if (sInstance == null) {
            sInstance = new NgnEngine();
        }
        return sInstance;
    }

    public INgnConfigurationService getConfigurationService() {
        return mConfigurationService;
    }

    public INgnSipService getSipService() {
        return mSipService;
    }

    public NgnSoundService getSoundService() {
        return mSoundService;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Only sets the flag; the real engine starts its services here.
     */
    public boolean start() {
        mStarted = true;
        return true;
    }

    public boolean stop() {
        mSipService.stopStack();
        mSoundService.stopRingTone();
        mSoundService.stopRingBackTone();
        mStarted = false;
        return true;
    }
}
