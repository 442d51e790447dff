// Stand-in for MSAL's SingleAccountPublicClientApplication (com.microsoft.identity.client:msal, not
// served here). signIn goes the library's way: it starts the interactive sign-in activity (action
// "com.microsoft.identity.client.SIGN_IN" in the app's package, extras "scopes" and "login_hint"),
// and that activity's outcome comes back as a broadcast (action
// "com.microsoft.identity.client.SIGN_IN_RESULT") that is turned into the AuthenticationCallback:
// extras "username" and "access_token" are a sign-in, "error_code" (with "error_message") an
// error, neither a cancel. The signed-in account is kept for the process, as the library keeps it
// for the device.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.microsoft.identity.client.exception.MsalException;

public class SingleAccountPublicClientApplication implements ISingleAccountPublicClientApplication {
    private static IAccount currentAccount;
    private final Context context;

    SingleAccountPublicClientApplication(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        callback.onAccountLoaded(currentAccount);
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent result) {
                context.unregisterReceiver(this);
                final String username = result.getStringExtra("username");
                final String accessToken = result.getStringExtra("access_token");
                if (result.getStringExtra("error_code") != null) {
                    callback.onError(new MsalException(result.getStringExtra("error_code"), result.getStringExtra("error_message")));
                } else if (username != null && accessToken != null) {
                    final IAccount account = new IAccount() {
                        @Override
                        public String getUsername() {
                            return username;
                        }
                    };
                    currentAccount = account;
                    callback.onSuccess(new IAuthenticationResult() {
                        @Override
                        public IAccount getAccount() {
                            return account;
                        }

                        @Override
                        public String getAccessToken() {
                            return accessToken;
                        }
                    });
                } else {
                    callback.onCancel();
                }
            }
        }, new IntentFilter("com.microsoft.identity.client.SIGN_IN_RESULT"), Context.RECEIVER_NOT_EXPORTED);
        activity.startActivity(new Intent("com.microsoft.identity.client.SIGN_IN").setPackage(activity.getPackageName())
                .putExtra("scopes", scopes).putExtra("login_hint", loginHint));
    }

    /** The app also signs out with no callback, which MSAL's sign-out then has none to tell. */
    @Override
    public void signOut(SignOutCallback callback) {
        currentAccount = null;
        if (callback != null) callback.onSignOut();
    }
}
