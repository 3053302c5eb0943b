/*
 * Plays short dial-pad tones through one shared ToneGenerator that is built on first use and
 * released by stopMusic; both methods lock the class, so a tone never starts on a generator that
 * is being released.
 */
package com.lanvazo.aviv.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The dial pad's key tones.
 */
public class JoyChatAudioManager {

	private static final int TONE_DURATION_MS = 150;
	/**
	 * Null until the first tone and again after stopMusic, which makes the next tone build a new
	 * generator.
	 */
	private static ToneGenerator toneGenerator;

	/** 0-9 play the digit's DTMF tone, 10 '*', 11 '#'. */
	public static synchronized void playDtmfTone(int key) {
		try {
			// Keys outside 0 to 11 are ignored, so no other ToneGenerator tone can be started from
			// here.
			if (key < 0 || key > 11) {
				return;
			}
			if (toneGenerator == null) {
				// Volume 80 on ToneGenerator's 0 to 100 scale, on the DTMF stream.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			}
			// ToneGenerator.TONE_DTMF_0..9 are 0..9, TONE_DTMF_S ('*') 10 and TONE_DTMF_P ('#') 11.
			toneGenerator.startTone(key, TONE_DURATION_MS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops and releases the tone player; does nothing when nothing plays. */
	public static synchronized void stopMusic() {
		try {
			if (toneGenerator != null) {
				toneGenerator.stopTone();
				toneGenerator.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when stopping or releasing throws, so a broken generator is not reused.
		toneGenerator = null;
	}
}
