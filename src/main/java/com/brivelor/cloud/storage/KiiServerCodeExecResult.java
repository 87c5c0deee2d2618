package com.brivelor.cloud.storage;

/**
 * The result of a server code run.
 */
public class KiiServerCodeExecResult {
}
