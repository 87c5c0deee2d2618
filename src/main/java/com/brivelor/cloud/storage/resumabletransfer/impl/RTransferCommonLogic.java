package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;

/**
 * What uploads and downloads share.
 */
public class RTransferCommonLogic {

    /**
     * Who started a transfer: the user's URI, or kiicloud://anonymous when no one is signed in.
     * Stored transfers are kept and listed per initiator.
     */
    static Uri initiatorUri(KiiUser user) {
        // A null user gives the anonymous URI, so all signed-out transfers share one initiator.
        return user == null ? Uri.parse("kiicloud://anonymous") : user.toUri();
    }
}
