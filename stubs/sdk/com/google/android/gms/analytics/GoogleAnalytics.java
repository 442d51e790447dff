// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics, not served). Nothing is
// dispatched anywhere: each Tracker keeps the hits it is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** Hits are never dispatched here, so a dry run changes nothing. */
    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }

    /** Hits are never dispatched here, so there is no dispatch period. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
