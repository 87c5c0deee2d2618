package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;

/**
 * A social sign-in's result, on the main thread; exception is null on success.
 */
public abstract class KiiSocialCallBack {

    /**
     * network tells which sign-in answered, so one callback can serve several.
     */
    public void onLoginCompleted(SocialNetwork network, KiiUser user, Exception exception) {
    }
}
