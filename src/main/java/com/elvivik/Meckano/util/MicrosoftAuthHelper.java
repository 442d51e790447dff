/*
 * Wraps an MSAL single-account public client for signing in and out with the Files.Read scope. The
 * client is created asynchronously from the auth_config_single_account raw resource. Once it
 * exists, the helper asks for the current account and then calls the ReadyListener. login and
 * logout return silently until creation has finished, so callers need to wait for onReady.
 * getAuthInteractiveCallback supplies a callback that logs the outcome and signs out on failure.
 */
package com.elvivik.Meckano.util;

import android.app.Activity;
import android.util.Log;

import com.elvivik.Meckano.R;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public class MicrosoftAuthHelper {
    /**
     * Null until the creation callback fires, and it stays null if creation fails.
     */
    private ISingleAccountPublicClientApplication mSingleAccountApp;

    private Activity act;
    private ReadyListener readyListener;

    /**
     * Scopes requested on every interactive sign-in.
     */
    private static final String[] SCOPES = {"Files.Read"};

    public MicrosoftAuthHelper(final Activity act, final ReadyListener readyListener) {
        this.act = act;
        this.readyListener = readyListener;

        // The field belongs to the instance, so each new helper starts its own client creation.
        if (mSingleAccountApp == null) {
            PublicClientApplication.createSingleAccountPublicClientApplication(
                    act.getApplicationContext(),
                    R.raw.auth_config_single_account,
                    new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application) {
                            mSingleAccountApp = application;
                            // The account lookup starts before the listener is told the client is
                            // ready.
                            loadAccount();
                            if (readyListener != null)
                                readyListener.onReady();
                        }

                        @Override
                        public void onError(MsalException exception) {
                            // On failure only the error is logged, and readyListener is never
                            // called.
                            displayError(exception);
                        }
                    });

        }
    }

    private void displayError(final Exception exception) {
        Log.e("AuthHelper", exception.toString());
    }

    private void loadAccount() {
        if (mSingleAccountApp == null) {
            return;
        }

        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
            }

            @Override
            public void onError(MsalException exception) {
            }
        });
    }

    public AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d("AuthHelper", "Successfully authenticated");
            }

            @Override
            public void onError(MsalException exception) {
                Log.d("AuthHelper", "Authentication failed: " + exception.toString());
                displayError(exception);
                // Any sign-in error also triggers a sign-out, with no callback for its result.
                logout(null);
            }

            @Override
            public void onCancel() {
                Log.d("AuthHelper", "User cancelled login.");
            }
        };
    }

    public void login(AuthenticationCallback callback) {
        if (mSingleAccountApp == null) {
            return;
        }
        // The activity hosts the interactive prompt, and null is passed as the login hint.
        mSingleAccountApp.signIn(act, null, SCOPES, callback);
    }

    public void logout(final ISingleAccountPublicClientApplication.SignOutCallback callback) {
        if (mSingleAccountApp == null) {
            return;
        }

        mSingleAccountApp.signOut(callback);
    }
}
