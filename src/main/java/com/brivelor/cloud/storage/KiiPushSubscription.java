/*
 * Manages the current user's push subscriptions by sending PUT, DELETE or GET with no body to the
 * target's own path plus "/subscription"; the bucket methods only forward to the general ones.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;

/**
 * The current user's push subscriptions to buckets and topics.
 */
public class KiiPushSubscription {

    public void subscribeBucket(KiiBucket bucket) throws IOException, AppException {
        subscribe(bucket);
    }

    public void unsubscribeBucket(KiiBucket bucket) throws IOException, AppException {
        unsubscribe(bucket);
    }

    /** Refused when subscribed already. */
    public void subscribe(KiiSubscribable target) throws IOException, AppException {
        Kii.request("PUT", path(target), null, null);
    }

    /** Refused when not subscribed. */
    public void unsubscribe(KiiSubscribable target) throws IOException, AppException {
        Kii.request("DELETE", path(target), null, null);
    }

    public boolean isSubscribed(KiiSubscribable target) throws IOException, AppException {
        // optBoolean gives false when the answer lacks a boolean "subscribed" key.
        return Kii.request("GET", path(target), null, null).optBoolean("subscribed");
    }

    private static String path(KiiSubscribable target) {
        // Any target that is not a KiiTopic is cast to KiiBucket, so any other KiiSubscribable
        // throws ClassCastException.
        return (target instanceof KiiTopic ? ((KiiTopic) target).path() : ((KiiBucket) target).path())
                + "/subscription";
    }
}
