package com.brivelor.cloud.storage.query;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query on a bucket: the objects that meet its clause, all of them for a null clause.
 */
public class KiiQuery {
    private final KiiClause clause;

    public KiiQuery(KiiClause clause) {
        this.clause = clause;
    }

    /** The request body the bucket sends. */
    public JSONObject toJSON() {
        try {
            // A null clause gives {"clause":{"type":"all"}}, matching every object.
            return new JSONObject().put("clause",
                    clause == null ? new JSONObject().put("type", "all") : clause.toJSON());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
