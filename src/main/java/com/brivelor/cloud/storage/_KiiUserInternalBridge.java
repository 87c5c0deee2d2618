package com.brivelor.cloud.storage;

/**
 * Lets the engine replace the current user's access token.
 */
public class _KiiUserInternalBridge {

    public static void updateKiiUserAccessToken(String accessToken) {
        KiiUser user = KiiUser.getCurrentUser();
        if (user != null) {
            // With no current user the new token is dropped.
            user.accessToken = accessToken;
        }
    }
}
