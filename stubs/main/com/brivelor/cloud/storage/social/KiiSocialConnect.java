package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiSocialCallBack;

/**
 * Stand-in for the cloud SDK's social sign-in (Facebook, and Google through the social network
 * connector), a sign-in service that is not rebuilt here: every sign-in is refused, and the
 * callback hears so on the main thread.
 */
public class KiiSocialConnect {

    public enum SocialNetwork {
        FACEBOOK, SOCIALNETWORK_CONNECTOR
    }

    private final SocialNetwork network;

    public KiiSocialConnect(SocialNetwork network) {
        this.network = network;
    }

    public void initialize(String appKey, String appSecret, Bundle options) {
    }

    public void logIn(Activity activity, Bundle options, final KiiSocialCallBack callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onLoginCompleted(network, null,
                        new Exception(network + " sign-in is not available on this host"));
            }
        });
    }

    public void respondAuthOnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
