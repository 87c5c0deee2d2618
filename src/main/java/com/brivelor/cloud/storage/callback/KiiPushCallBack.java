package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiSubscribable;

/**
 * A push installation or subscription task's results, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiPushCallBack {

    public void onInstallCompleted(int token, Exception e) {
    }

    public void onUninstallCompleted(int token, Exception e) {
    }

    public void onSubscribeBucketCompleted(int token, KiiBucket bucket, Exception e) {
    }

    /**
     * The capital S in UnSubscribe is part of the name; overrides must match it exactly.
     */
    public void onUnSubscribeBucketCompleted(int token, KiiBucket bucket, Exception e) {
    }

    public void onSubscribeCompleted(int token, KiiSubscribable target, Exception e) {
    }

    public void onUnSubscribeCompleted(int token, KiiSubscribable target, Exception e) {
    }

    /**
     * The default drops the check's answer; override this to read subscribed.
     */
    public void onCheckSubscriptionCompleted(int token, KiiSubscribable target, boolean subscribed, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
