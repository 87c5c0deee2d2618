package com.brivelor.cloud.storage;

/**
 * A message sent to a topic's subscribers.
 */
public class KiiPushMessage {
}
