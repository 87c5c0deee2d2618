package com.brivelor.cloud.storage.exception;

import java.io.IOException;

/**
 * The server answered with a redirect (3xx), which the SDK's client does not follow.
 */
public class RedirectionException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * An IOException, so callers catching network failures catch redirects too.
     */
    public RedirectionException(String message) {
        super(message);
    }
}
