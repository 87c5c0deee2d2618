package com.brivelor.cloud.abtesting;

/**
 * Where an experiment stands: users are sampled only while it runs.
 */
public enum ExperimentStatus {
    /**
     * KiiExperiment parses these with valueOf from the cloud's "status" field, so the names must
     * match it exactly.
     */
    DRAFT, RUNNING, PAUSED, TERMINATED
}
