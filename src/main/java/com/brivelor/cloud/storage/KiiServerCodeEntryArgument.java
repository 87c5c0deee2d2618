package com.brivelor.cloud.storage;

/**
 * The argument of a server code run.
 */
public class KiiServerCodeEntryArgument {
}
