/*
 * Starts Google sign-in and signs out through one GoogleApiClient that is kept in
 * App.mGoogleApiClient and shared by all instances. The sign-in result comes back to the wrapped
 * activity's onActivityResult with request code 7. Sign-out first connects the client and does the
 * actual sign-out once the connection callback fires.
 */
package com.elvivik.Meckano.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elvivik.Meckano.R;

public class GoogleSignInHelper {
    /**
     * The request code that comes back to the activity together with the sign-in result.
     */
    private static final int RC_SIGN_IN = 7;
    private FragmentActivity act;

    public GoogleSignInHelper(FragmentActivity act) {
        this.act = act;

        if (this.act == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Built once per process, on the application context, so it holds no activity. Later
        // instances reuse it.
        if (App.mGoogleApiClient == null) {
            // Asks for the user's email and an ID token issued for the client ID in the
            // server_client_ID string resource.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(this.act.getString(R.string.server_client_ID))
                    .build();

            App.mGoogleApiClient = new GoogleApiClient.Builder(this.act.getApplicationContext())
                    .addApiIfAvailable(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();
        }
    }

    public void googleSignIn() {
        // Does nothing if the shared client was never built.
        if (App.mGoogleApiClient != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(App.mGoogleApiClient);
            act.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public void googleSignOut() {
        if (App.mGoogleApiClient != null) {
            // Sign-out needs a connected client, so the call waits for onConnected.
            App.mGoogleApiClient.connect();
            App.mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Auth.GoogleSignInApi.signOut(App.mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            String msg = status.getStatusMessage();
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
        }
    }
}
