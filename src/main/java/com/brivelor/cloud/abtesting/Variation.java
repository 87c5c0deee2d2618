package com.brivelor.cloud.abtesting;

/**
 * One variation of an experiment and the share of users, in percent, it is given to.
 */
public class Variation {
    private final String name;
    private final int percentage;

    /**
     * Package-private, so variations are made within this package, as KiiExperiment does.
     */
    Variation(String name, int percentage) {
        this.name = name;
        this.percentage = percentage;
    }

    public String getName() {
        return name;
    }

    public int getPercentage() {
        return percentage;
    }
}
