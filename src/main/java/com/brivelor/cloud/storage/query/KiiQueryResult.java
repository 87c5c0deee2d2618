package com.brivelor.cloud.storage.query;

import java.util.List;

/**
 * What a query found, in the order the server gave.
 */
public class KiiQueryResult<T> {
    private final List<T> result;

    public KiiQueryResult(List<T> result) {
        this.result = result;
    }

    public List<T> getResult() {
        // The list handed in, not a copy; changes to it show through.
        return result;
    }
}
