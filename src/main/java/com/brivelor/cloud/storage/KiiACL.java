package com.brivelor.cloud.storage;

/**
 * The access rights of a bucket, object or file.
 */
public class KiiACL {
}
