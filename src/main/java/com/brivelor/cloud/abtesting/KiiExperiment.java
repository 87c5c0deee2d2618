package com.brivelor.cloud.abtesting;

/**
 * An A/B test experiment of the app, with its variations.
 */
public class KiiExperiment {
}
