// Stand-in for MSAL's IAccount (com.microsoft.identity.client:msal, not served here).
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
}
