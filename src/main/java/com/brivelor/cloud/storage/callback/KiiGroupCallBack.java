package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

/**
 * A group task's results, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiGroupCallBack {

    public void onSaveCompleted(int token, KiiGroup group, Exception e) {
    }

    public void onChangeNameCompleted(int token, KiiGroup group, Exception e) {
    }

    public void onGetOwnerCompleted(int token, KiiGroup group, KiiUser owner, Exception e) {
    }

    /**
     * members comes before group here, unlike the other calls.
     */
    public void onListMembersCompleted(int token, List<KiiUser> members, KiiGroup group, Exception e) {
    }

    public void onRefreshCompleted(int token, KiiGroup group, Exception e) {
    }

    /**
     * Deletion passes no group back, only the token.
     */
    public void onDeleteCompleted(int token, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
