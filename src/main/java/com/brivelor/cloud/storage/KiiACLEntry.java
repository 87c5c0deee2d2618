package com.brivelor.cloud.storage;

/**
 * One entry of an ACL: a subject (a user id, "anonymous" or "authenticated") granted or denied an
 * action (e.g. "READ_EXISTING_OBJECT").
 */
public class KiiACLEntry {
    final String subject;
    final String action;
    final boolean grant;

    public KiiACLEntry(String subject, String action, boolean grant) {
        this.subject = subject;
        this.action = action;
        this.grant = grant;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through toString, so entries are equal when grant, subject and action all
        // match. hashCode uses the same string.
        return o instanceof KiiACLEntry && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return (grant ? "grant " : "deny ") + subject + " " + action;
    }
}
