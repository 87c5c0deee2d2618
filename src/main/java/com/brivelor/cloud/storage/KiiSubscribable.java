package com.brivelor.cloud.storage;

/**
 * Something a push subscription can be made to: a bucket or a topic.
 */
public interface KiiSubscribable {
}
