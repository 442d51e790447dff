/*
 * Keeps one Google Analytics tracker in a lazily created singleton. initTracker sets up the
 * analytics instance and creates the tracker. The static trackActivity methods then read that
 * tracker and send a screen view, an event, or both. Until initTracker has run, or after
 * setTracker(null), every trackActivity call returns without sending anything.
 */
package com.elvivik.Meckano.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) instance = new AnalyticsTracker();
        return instance;
    }

    public static void initTracker(Context context, String trackingId, boolean isDebug) {
        // -1 asks for no custom dispatch period, because init only applies values above zero.
        initTracker(context, trackingId, isDebug, -1);
    }

    public static void initTracker(Context context, String trackingId, boolean isDebug, int dispatchInterval) {
        getInstance().init(context, trackingId, isDebug, dispatchInterval);
    }

    public static void trackActivity(String activityName, String category, String action, String label) {
        Tracker tracker = getInstance().getTracker();
        if (tracker == null) return;

        // The screen name is set on the tracker before the view hit is built, so the view is
        // reported under activityName.
        if (activityName != null) {
            tracker.setScreenName(activityName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

        // An event goes out when any of the three fields is present, and null fields are passed to
        // the builder as they are.
        if (category != null || action != null || label != null)
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void trackActivity(String activityName, String category, String action, String label, Long value) {
        Tracker tracker = getInstance().getTracker();
        if (tracker == null) return;

        if (activityName != null) {
            tracker.setScreenName(activityName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

        // Unlike the four-argument form, label and value are set only when non-null, and a value
        // on its own is enough to send an event.
        if (category != null || action != null || label != null || value != null) {
            HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
            eb.setCategory(category);
            eb.setAction(action);
            if (label != null) eb.setLabel(label);
            if (value != null) eb.setValue(value.longValue());
            tracker.send(eb.build());
        }
    }

    private Tracker tracker = null;

    private void init(Context context, String trackingId, boolean isDebug, int dispatchInterval) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // With isDebug true, dry-run mode builds hits but does not send them to the server.
        analytics.setDryRun(isDebug);
        analytics.getLogger().setLogLevel(3);

        // Zero or a negative value keeps the library's default period, as with the -1 from the
        // three-argument initTracker.
        if (dispatchInterval > 0) analytics.setLocalDispatchPeriod(dispatchInterval);

        tracker = analytics.newTracker(trackingId);
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Replaces the tracker that every static trackActivity call uses.
     */
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }
}
