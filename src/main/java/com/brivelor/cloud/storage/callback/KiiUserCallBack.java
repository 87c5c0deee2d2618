/*
 * Holds one empty hook for each user operation of KiiUser, so a subclass overrides only those it
 * needs; each hook gets an int token beside the outcome.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

/**
 * A user task's results, on the main thread; e is null on success. Override the calls you need.
 */
public abstract class KiiUserCallBack {

    public void onLoginCompleted(int token, KiiUser user, Exception e) {
    }

    /**
     * The blocking register has already stored the server's fields, minus access_token, and made
     * this user current.
     */
    public void onRegisterCompleted(int token, KiiUser user, Exception e) {
    }

    public void onChangePasswordCompleted(int token, Exception e) {
    }

    public void onUpdateCompleted(int token, KiiUser user, Exception e) {
    }

    /**
     * The blocking delete clears the current user only when its ID matches the deleted one.
     */
    public void onDeleteCompleted(int token, Exception e) {
    }

    public void onRefreshCompleted(int token, Exception e) {
    }

    public void onResetPasswordCompleted(int token, Exception e) {
    }

    public void onVerifyPhoneCompleted(int token, Exception e) {
    }

    /**
     * The blocking change writes the new value into the current user's local fields only after the
     * request succeeds.
     */
    public void onChangePhoneCompleted(int token, Exception e) {
    }

    public void onChangeEmailCompleted(int token, Exception e) {
    }

    public void onRequestResendPhoneVerificationCodeCompleted(int token, Exception e) {
    }

    public void onRequestResendEmailVerificationCodeCompleted(int token, Exception e) {
    }

    /**
     * The group list is empty, not null, when the answer has no groups array.
     */
    public void onMemberOfGroupsCompleted(int token, KiiUser user, List<KiiGroup> groups, Exception e) {
    }

    public void onOwnerOfGroupsCompleted(int token, KiiUser user, List<KiiGroup> groups, Exception e) {
    }

    public void onFindCompleted(int token, KiiUser target, KiiUser found, Exception e) {
    }

    public void onTaskStart(int token) {
    }

    public void onTaskCancel(int token) {
    }
}
