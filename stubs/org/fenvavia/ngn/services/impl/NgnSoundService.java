// Stand-in for the NGN SIP stack's sound service (org.fenvavia.ngn.services.impl): the ring and ring-back tones' state.
package org.fenvavia.ngn.services.impl;

/**
 * Only flips flags and plays no tone, unlike the real service.
 */
public class NgnSoundService {

    private boolean mRingTone;
    private boolean mRingBackTone;

    public synchronized void startRingTone() {
        mRingTone = true;
    }

    public synchronized void stopRingTone() {
        mRingTone = false;
    }

    public synchronized void startRingBackTone() {
        mRingBackTone = true;
    }

    public synchronized void stopRingBackTone() {
        mRingBackTone = false;
    }
}
