// Stand-in for Google Play services' Auth (play-services-auth). Google sign-in goes the library's
// way: getSignInIntent gives the Intent of the sign-in activity (action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN" in the app's package), which the app starts for a
// result; getSignInResultFromIntent reads the account from the result Intent's string extras
// "idToken", "email", "displayName", "givenName", "familyName", "photoUrl". A result Intent without
// extras is a cancelled sign-in (status 12501, SIGN_IN_CANCELLED); no Intent gives null.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                    .setPackage(client.getContext().getPackageName());
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            if (data.getExtras() == null) return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
            String photoUrl = data.getStringExtra("photoUrl");
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("idToken"),
                    data.getStringExtra("email"), data.getStringExtra("displayName"),
                    data.getStringExtra("givenName"), data.getStringExtra("familyName"),
                    photoUrl != null ? Uri.parse(photoUrl) : null);
            return new GoogleSignInResult(account, new Status(0, null));
        }

        /** The stand-in keeps no signed-in account, so there is nothing to clear. */
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(new Status(0, null));
        }
    };

    private Auth() {
    }
}
