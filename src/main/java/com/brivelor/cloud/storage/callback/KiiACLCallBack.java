package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;

import java.util.Set;

/**
 * An ACL task's results, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiACLCallBack {

    /**
     * Every method defaults to doing nothing, so a result not overridden is silently dropped.
     */
    public void onListACLEntriesCompleted(int token, Set<KiiACLEntry> entries, KiiACL acl, Exception e) {
    }

    public void onSaveCompleted(int token, KiiACL acl, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
