// Stand-in for MSAL's IAuthenticationResult (com.microsoft.identity.client:msal, not served here).
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();
}
