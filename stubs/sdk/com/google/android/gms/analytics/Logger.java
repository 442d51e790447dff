// Stand-in for Google Analytics' Logger (play-services-analytics, not served).
package com.google.android.gms.analytics;

public class Logger {

    /** The stand-in writes no log of its own, so the level changes nothing. */
    public void setLogLevel(int level) {
    }
}
