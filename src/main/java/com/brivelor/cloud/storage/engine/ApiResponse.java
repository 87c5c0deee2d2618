package com.brivelor.cloud.storage.engine;

import org.apache.http.Header;

/**
 * API reponse data.
 */
public class ApiResponse {
    /** Response body. */
    public String body;
    /** E-tag. */
    public String eTag;
    /** HTTP status code. */
    public int status;
    /** Content-Length. */
    public String contentLength;
    /** Content-Type. */
    public String contentType;
    /** HTTP headers */
    public Header[] headers;
}
