/*
 * Call controls to implement: mute, speaker and hold with their state queries, and ending the
 * call.
 */
package com.lanvazo.aviv.services;

public interface ICallOptions {
	 void muteCall();
	 boolean isMute();
     void speakerCall();
     void endCall();
     boolean isSpeakerOn();
     void holdCall();
     boolean isHold();
}
