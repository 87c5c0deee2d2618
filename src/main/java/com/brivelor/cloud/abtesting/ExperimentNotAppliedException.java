/*
 * Checked exception that carries, besides its message, a Reason set at construction and read back
 * with getReason once caught.
 */
package com.brivelor.cloud.abtesting;

/**
 * No variation of the experiment applies, for the reason given.
 */
public class ExperimentNotAppliedException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        EXPERIMENT_DRAFT, EXPERIMENT_PAUSED, EXPERIMENT_TERMINATED_WITH_NO_VARIATION
    }

    /**
     * The constructor stores whatever Reason it is given, null included.
     */
    private final Reason reason;

    public ExperimentNotAppliedException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
