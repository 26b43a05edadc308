/*
 * Keeps one analytics tracker for the whole process, created on first request.
 */
package com.elrirex.radioinn.view;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TraceApplication extends Application {
    private Tracker mTracker;

    private static final String ANALYTICS_ID = "UA-XXXXXXXX-X";

    /**
     * synchronized so that concurrent first calls create only one tracker and all callers share
     * it.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics
                    .getInstance(this)
                    .newTracker(ANALYTICS_ID);
        }

        return mTracker;
    }
}
