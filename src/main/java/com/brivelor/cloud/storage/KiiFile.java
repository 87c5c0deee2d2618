package com.brivelor.cloud.storage;

/**
 * A file of a file bucket.
 */
public class KiiFile implements FileHolder {
}
