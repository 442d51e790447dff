// Stand-in for the Facebook SDK's AppEventsLogger (facebook-core, not resolvable here). With no
// Facebook server to send to, each app event is written to the log (tag "AppEventsLogger").
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /** Logs the SDK's app-activation event ("fb_mobile_activate_app") for the application. */
    public static void activateApp(Application application) {
        newLogger(application).logEvent("fb_mobile_activate_app");
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", packageName + ": " + eventName);
    }
}
