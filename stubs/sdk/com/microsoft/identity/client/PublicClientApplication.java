// Stand-in for MSAL's PublicClientApplication (com.microsoft.identity.client:msal, not served here):
// creates the single-account application, reporting on the main looper as the library does.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PublicClientApplication {

    /** The configuration (client id, redirect, authority) is for Microsoft's servers; none is used here. */
    public static void createSingleAccountPublicClientApplication(final Context context, int configFileResourceId,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCreated(new SingleAccountPublicClientApplication(context));
            }
        });
    }
}
