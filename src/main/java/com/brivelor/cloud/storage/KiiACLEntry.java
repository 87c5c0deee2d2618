package com.brivelor.cloud.storage;

/**
 * One entry of an ACL: a subject granted or denied an action.
 */
public class KiiACLEntry {
}
