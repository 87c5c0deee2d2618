package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

/**
 * 
 * This class is to manage Semaphore for downloader.
 * We can not lock by dest filepath because different files object can be referred 
 * to the same filepath.
 * This class enables to get same semaphore by comparing the dest file instance variables.
 *
 */
/*Do not change this class to be singleton. see class comment*/
public class DownloaderSemaphore {
    
    /**
     * Weak keys let an entry drop once its File is no longer referenced. File equality is by
     * pathname, so File objects with equal paths share one semaphore.
     */
    private static WeakHashMap<File, Semaphore> map = new WeakHashMap<File, Semaphore>();
    
    public static synchronized Semaphore getSemaphore(KiiDownloaderImpl downloader) {
        File key = downloader.getDestFile();
        Semaphore sem;
        if (map.containsKey(key)) {
            sem = map.get(key);
        }else {
            // One permit: only one holder at a time per destination file.
            sem = new Semaphore(1);
            map.put(key, sem);
        }
        
        return sem;
    }
    
    

}
