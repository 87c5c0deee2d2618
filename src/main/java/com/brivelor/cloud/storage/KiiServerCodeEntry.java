package com.brivelor.cloud.storage;

/**
 * An entry point of the app's server code.
 */
public class KiiServerCodeEntry {
}
