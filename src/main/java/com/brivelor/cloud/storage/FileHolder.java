package com.brivelor.cloud.storage;

/**
 * Something a body or file can be transferred to or from: a KiiObject or a KiiFile.
 */
public interface FileHolder {
}
