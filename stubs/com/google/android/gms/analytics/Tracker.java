// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): keeps the screen name, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Drops the hit; the real Tracker sends it.
     */
    public void send(Map<String, String> hit) {
    }
}
