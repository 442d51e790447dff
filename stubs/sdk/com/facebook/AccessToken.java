// Stand-in for the Facebook SDK's AccessToken (facebook-core, not resolvable here). With no Graph
// server here, the token also carries its user's Graph fields from the login result, and
// GraphRequest answers /me from them.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final String userId;
    final JSONObject user;

    public AccessToken(String token, String userId, JSONObject user) {
        this.token = token;
        this.userId = userId;
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
