package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * This class is to manage Semaphore for uploader.
 * Different uploader objects can upload into the same holder, so the semaphore is looked up by
 * the holder URI: only one upload into a holder runs at a time.
 */
/*Do not change this class to be singleton. see class comment*/
public class UploaderSemaphore {

    /**
     * Keyed by the URI's string: a new Uri object is made on each lookup, so weak keys would drop
     * a semaphore that is still held.
     */
    private static HashMap<String, Semaphore> map = new HashMap<String, Semaphore>();

    /**
     * synchronized, so two uploaders of one holder get the same semaphore rather than each
     * creating one.
     */
    public static synchronized Semaphore getSemaphore(KiiUploaderImpl uploader)
            throws InvalidHolderException {
        // String.valueOf gives "null" for a null URI, so every holder without one shares a single
        // semaphore.
        String key = String.valueOf(uploader.getFileHolderInternal().getHolderUri());
        Semaphore sem = map.get(key);
        if (sem == null) {
            // One permit: one transfer at a time.
            sem = new Semaphore(1);
            map.put(key, sem);
        }
        return sem;
    }

}
