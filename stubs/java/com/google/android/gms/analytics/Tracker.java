/*
 * Stand-in for the analytics SDK's tracker, which no package registry serves: it keeps every hit
 * it is given, tagged with the current screen name, and logs it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * The name stays set and tags every later hit of this tracker.
     */
    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null) {
            hit.put(HitBuilders.SCREEN, mScreenName);
        }
        mHits.add(hit);
        Log.i(TAG, mTrackingId + " hit " + mHits.size() + ": " + hit);
    }
}
