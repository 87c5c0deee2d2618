/*
 * Runs push subscription work as a background task: subscribing to or unsubscribing from a bucket
 * or a subscribable, or checking whether a subscription exists. The two constructors fill
 * different fields: the bucket one sets bucket and regId, and the subscribable one sets
 * subscribable. Each type reads only the field that its matching constructor fills. run stores
 * either the check result in isSubscribed or a caught exception in e, and
 * executeCompletionCallback passes them to the callback method that matches type. Every hook here
 * calls the callback directly, so a callback must be supplied.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiPushSubscription;
import com.brivelor.cloud.storage.KiiSubscribable;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;

public class KiiPushSubscriptionTask implements KiiTask, Runnable {

    public enum TaskType {
        SUBSCRIBE_BUCKET,
        UNSUBSCRIBE_BUCKET,
        SUBSCRIBE,
        UNSUBSCRIBE,
        CHECK_SUBSCTIPTION
    }
    KiiPushCallBack callback;
    KiiPushSubscription target;
    /**
     * Set only by the bucket constructor; it is null for tasks built with a subscribable.
     */
    KiiBucket bucket;
    String regId;
    KiiSubscribable subscribable;
    TaskType type;
    int taskId;
    Exception e;
    /**
     * Result of CHECK_SUBSCTIPTION. It stays false for other types and when the check throws, so
     * the callback has to look at e before trusting a false value.
     */
    boolean isSubscribed;

    /**
     * Use this constructor for SUBSCRIBE_BUCKET and UNSUBSCRIBE_BUCKET; subscribable stays null.
     */
    public KiiPushSubscriptionTask(TaskType type,
            KiiPushSubscription target, KiiBucket bucket, String regId,
            KiiPushCallBack callback) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.bucket = bucket;
        this.regId = regId;
    }

    /**
     * Use this constructor for SUBSCRIBE, UNSUBSCRIBE and CHECK_SUBSCTIPTION; bucket and regId
     * stay null.
     */
    public KiiPushSubscriptionTask(TaskType type,
            KiiPushSubscription target, KiiSubscribable subscribable,
            KiiPushCallBack callback) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.subscribable = subscribable;
    }

    @Override
    public void run() {
        switch (type) {
        case SUBSCRIBE_BUCKET:
            doSubscribeBucket();
            break;
        case UNSUBSCRIBE_BUCKET:
            doUnsubscribeBucket();
            break;
        case SUBSCRIBE:
            doSubscribe();
            break;
        case UNSUBSCRIBE:
            doUnSubscribe();
            break;
        case CHECK_SUBSCTIPTION:
            doCheckSubscription();
            break;
        default:
            throw new RuntimeException("Unknown type");
        }
    }

    /**
     * The exception is caught here, so a failed check still reaches the callback, with
     * isSubscribed left false.
     */
    private void doCheckSubscription() {
        try {
            isSubscribed = target.isSubscribed(subscribable);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doSubscribeBucket() {
        try {
            target.subscribeBucket(bucket);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doUnsubscribeBucket() {
        try {
            target.unsubscribeBucket(bucket);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doSubscribe() {
        try {
            target.subscribe(subscribable);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doUnSubscribe() {
        try {
            target.unsubscribe(subscribable);
        } catch (Exception e) {
            this.e = e;
        }
    }

    @Override
    public int getTaskId() {
        return this.taskId;
    }

    @Override
    public void setTaskId(int id) {
        this.taskId = id;
    }

    @Override
    public void setExeption(Exception e) {
        this.e = e;
    }

    @Override
    public Exception getException() {
        return e;
    }

    @Override
    public void executeCompletionCallback() {
        // The bucket types report bucket and the other types report subscribable; only the check
        // also reports isSubscribed.
        switch (type) {
        case SUBSCRIBE_BUCKET:
            callback.onSubscribeBucketCompleted(taskId, bucket, e);
            break;
        case UNSUBSCRIBE_BUCKET:
            callback.onUnSubscribeBucketCompleted(taskId, bucket, e);
            break;
        case SUBSCRIBE:
            callback.onSubscribeCompleted(taskId, subscribable, e);
            break;
        case UNSUBSCRIBE:
            callback.onUnSubscribeCompleted(taskId, subscribable, e);
            break;
        case CHECK_SUBSCTIPTION:
            callback.onCheckSubscriptionCompleted(taskId, subscribable, isSubscribed, e);
            break;
        default:
            throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public void executeStartCallback() {
        callback.onTaskStart(taskId);
    }

    @Override
    public void executeCancelCallback() {
        callback.onTaskCancel(taskId);
    }

}
