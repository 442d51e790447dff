// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the signed-in
// account's fields.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Holds the fields Auth reads from a sign-in result's extras; each getter returns its field as
 * given.
 */
public class GoogleSignInAccount {
    private final String idToken, email, displayName, givenName, familyName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String idToken, String email, String displayName, String givenName,
                               String familyName, Uri photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
