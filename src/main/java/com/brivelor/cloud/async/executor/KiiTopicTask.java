/*
 * Saves or deletes a KiiTopic, or sends a push message through it, as a background task and
 * reports the result to a KiiTopicCallBack. run dispatches on type and stores any exception in e.
 * executeCompletionCallback passes e to the matching callback method, along with the topic for
 * SAVE and SENDMESSAGE. The start, completion and cancel hooks call the callback without a null
 * check, so a callback must be supplied.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiPushMessage;
import com.brivelor.cloud.storage.KiiTopic;
import com.brivelor.cloud.storage.callback.KiiTopicCallBack;

public class KiiTopicTask implements KiiTask, Runnable  {
    public enum TaskType {
        SAVE, SENDMESSAGE, DELETE
    }

    private KiiTopicCallBack callback;
    private KiiTopic target;
    int taskId;
    /**
     * Read only by SENDMESSAGE; it may be null for SAVE and DELETE.
     */
    private KiiPushMessage message;
    private TaskType type;
    private Exception e;

    public KiiTopicTask(TaskType type, KiiTopic target, KiiTopicCallBack callback,
            KiiPushMessage message) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.message = message;
    }

    @Override
    public void run() {
        switch (type) {
        case SAVE:
            doSave();
            break;
        case SENDMESSAGE:
            doSendMessage();
            break;
        case DELETE:
            doDelete();
            break;
        default:
            throw new RuntimeException("Unknown type");
        }
    }

    private void doSave() {
        try {
            target.save();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doDelete() {
        try {
            target.delete();
        } catch (Exception e) {
            this.e = e;
        }
    }

    private void doSendMessage() {
        try {
            // A failed send stores its exception here, and the callback still receives the same
            // message object.
            target.sendMessage(message);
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
        switch (type) {
        case SAVE:
            callback.onSaveCompleted(taskId, target, e);
            break;
        case SENDMESSAGE:
            // SENDMESSAGE passes message back, so the callback can tell which send finished.
            callback.onSendMessageCompleted(taskId, target, message, e);
            break;
        case DELETE:
            // DELETE reports only the id and the error, without the topic.
            callback.onDeleteCompleted(taskId, e);
            break;
        default:
            throw new RuntimeException("Unknown type");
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
