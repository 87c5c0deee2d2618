package com.brivelor.cloud.storage;

/**
 * A push topic users can subscribe to.
 */
public class KiiTopic {
}
