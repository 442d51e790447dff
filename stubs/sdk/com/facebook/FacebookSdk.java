// Stand-in for the Facebook SDK's FacebookSdk (facebook-core, not resolvable here): keeps the
// application context it is initialised with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    private FacebookSdk() {
    }
}
