/*
 * Runs one body-publishing call on a KiiObject as a background job and passes the resulting URL
 * and any failure to a callback. run picks one of three publish variants by type. Each variant
 * stores either publishUrl or the caught exception in fields. executeCompletionCallback reads
 * those fields later, so it gives a full result only after run has returned. The start and cancel
 * hooks do nothing for this task.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectPublishCallback;

public class KiiObjectPublishTask implements KiiTask, Runnable {

    /**
     * Selects the publish variant; each of the two expiring variants needs exactly one extra
     * argument of a fixed boxed type.
     */
    public enum ObjectPublishTaskType {
        PUBLISH_BODY,
        PUBLISH_BODY_EXPIRES_AT,
        PUBLISH_BODY_EXPIRES_IN
    }

    KiiObjectPublishCallback callback;
    KiiObject target;
    int taskId;
    ObjectPublishTaskType type;
    /**
     * Holds the failure from run, or one passed in through setExeption, and goes to the callback
     * with publishUrl, which stays null when the publish call throws.
     */
    Exception e;
    String publishUrl;
    Object[] arguments;

    /**
     * arguments is the varargs tail: PUBLISH_BODY_EXPIRES_AT needs a single Long such as 5000L,
     * and PUBLISH_BODY_EXPIRES_IN a single Integer such as 5000. A plain int literal autoboxes to
     * Integer and so fails the Long check.
     */
    public KiiObjectPublishTask(ObjectPublishTaskType type, KiiObject target, KiiObjectPublishCallback callback, Object... arguments) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.arguments = arguments;
    }

    @Override
    public void run() {
        switch (type) {
        case PUBLISH_BODY:
            doPublishBody();
            break;
        case PUBLISH_BODY_EXPIRES_AT:
            doPublishBodyExpiresAt();
            break;
        case PUBLISH_BODY_EXPIRES_IN:
            doPublishBodyExpiresIn();
            break;
        default:
            throw new RuntimeException("Unknown type.");
        }
    }

    private void doPublishBody() {
        try {
            publishUrl = target.publishBody();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doPublishBodyExpiresAt() {
        try {
            // A missing, extra or wrongly boxed argument becomes a RuntimeException, which the
            // catch below stores in e, so the error reaches the callback and does not escape to
            // the worker thread.
            if (arguments == null || arguments.length != 1 || !(arguments[0] instanceof Long)) {
                throw new RuntimeException("Unexpected error");
            }
            long expiresAt = (Long) arguments[0];
            publishUrl = target.publishBodyExpiresAt(expiresAt);
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doPublishBodyExpiresIn() {
        try {
            // This is the same guard as the expires-at one but tests for Integer, so a Long
            // argument is rejected here.
            if (arguments == null || arguments.length != 1 || !(arguments[0] instanceof Integer)) {
                throw new RuntimeException("Unexpected error");
            }
            int expiresIn = (Integer) arguments[0];
            publishUrl = target.publishBodyExpiresIn(expiresIn);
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
        // With no callback the result is dropped; all three types report through the same
        // onPublishCompleted call.
        if (callback != null) {
            switch (type) {
            case PUBLISH_BODY:
            case PUBLISH_BODY_EXPIRES_AT:
            case PUBLISH_BODY_EXPIRES_IN:
                callback.onPublishCompleted(publishUrl, target, e);
                break;
            default:
                throw new RuntimeException("Unknown type.");
            }
        }
    }

    @Override
    public void executeStartCallback() {
    }

    @Override
    public void executeCancelCallback() {
    }
}
