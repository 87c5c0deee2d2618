package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiPushMessage;
import com.brivelor.cloud.storage.KiiTopic;

/**
 * A topic task's results, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiTopicCallBack {

    public void onSaveCompleted(int token, KiiTopic topic, Exception e) {
    }

    /**
     * topic and message are passed back so a shared callback can tell sends apart.
     */
    public void onSendMessageCompleted(int token, KiiTopic topic, KiiPushMessage message, Exception e) {
    }

    /**
     * Deletion passes no topic back.
     */
    public void onDeleteCompleted(int token, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
