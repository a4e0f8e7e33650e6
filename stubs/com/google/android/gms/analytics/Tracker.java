// Stand-in for the Google Analytics tracking client, an analytics service that no host here can
// reach. Not the real library: it writes each hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, mTrackingId + " " + hit.get(HitBuilders.HIT_TYPE) + " screen=" + mScreenName);
    }
}
