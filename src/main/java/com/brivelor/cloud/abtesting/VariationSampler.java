package com.brivelor.cloud.abtesting;

/**
 * Chooses which variation of an experiment applies.
 */
public interface VariationSampler {
    /**
     * Throws ExperimentNotAppliedException, with its reason, when no variation applies.
     */
    Variation chooseVariation(KiiExperiment experiment) throws ExperimentNotAppliedException;
}
