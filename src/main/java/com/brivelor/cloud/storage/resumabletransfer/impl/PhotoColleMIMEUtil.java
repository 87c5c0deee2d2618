/*
 * Maps a few photo and video file extensions to MIME types through a fixed table that is filled
 * once when the class loads.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.HashMap;
import java.util.Locale;

public class PhotoColleMIMEUtil {

    private static HashMap<String, String> mimeTypes;

    static {
        mimeTypes = new HashMap<String, String>();
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("jpe", "image/jpeg");
        mimeTypes.put("3gp", "video/3gpp");
        mimeTypes.put("avi", "video/avi");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("mts", "video/vnd.mts");
        mimeTypes.put("m2ts", "video/mpeg");
    }

    /**
     * Takes the extension without a dot: "JPG" gives "image/jpeg", while ".jpg", an unknown
     * extension or null gives null. Lowercasing with Locale.ENGLISH keeps the result the same in
     * every default locale, so "I" always becomes "i".
     */
    public static String getMIMETypeByExtension(String fileExtension) {
        return fileExtension == null ? null : mimeTypes
                .get(fileExtension.toLowerCase(Locale.ENGLISH));
    }

}
