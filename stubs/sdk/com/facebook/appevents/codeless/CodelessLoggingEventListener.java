// Stand-in for the Facebook SDK's CodelessLoggingEventListener (facebook-core, not resolvable
// here): logs a mapped view's app event when the view is used.
package com.facebook.appevents.codeless;

import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.codeless.internal.EventBinding;

public final class CodelessLoggingEventListener {
    public static final CodelessLoggingEventListener INSTANCE = new CodelessLoggingEventListener();

    private CodelessLoggingEventListener() {
    }

    public static void logEvent(EventBinding mapping, View rootView, View hostView) {
        AppEventsLogger.newLogger(hostView.getContext()).logEvent(mapping.getEventName());
    }
}
