package com.brivelor.cloud.abtesting;

import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;

import java.util.ArrayList;
import java.util.Random;

/**
 * The {@link VariationSampler} that choose <code>Variation</code> for
 * current {@link KiiUser} that has already authenticated. If the {@link KiiExperiment}
 * is running, the Variation, which user experiences, would be consistent per user.
 */
public class VariationSamplerByKiiUser implements VariationSampler {

    /**
     * Choose the {@link Variation} to which current {@link KiiUser} will be assigned.
     * If the {@link KiiExperiment} is running, the resulted Variation, which current
     * user experiences, would be consistent per user.
     *
     * @param experiment {@link KiiExperiment} registered on the
     *                   Kii Cloud with running status
     * @return The {@link Variation} that current {@link KiiUser} will experience
     * @throws ExperimentNotAppliedException the aggregation of all specific exceptions
     * that may occur when KiiUser tries to choose <code>Variation</code> from the given experiment
     */
    public Variation chooseVariation(KiiExperiment experiment) throws ExperimentNotAppliedException {
        // Stays null only if no bucket below covers the draw, and that case is raised as an error
        // rather than returned.
        Variation result = null;
        KiiUser user = KiiUser.getCurrentUser();
        if (user == null) {
            throw new IllegalStateException("KiiUser is not logged-in");
        }

        // Only RUNNING samples per user. TERMINATED gives every user the chosen variation, and
        // DRAFT and PAUSED throw.
        switch (experiment.getStatus()) {
            case DRAFT:
                throw new ExperimentNotAppliedException("Experiment is draft.", ExperimentNotAppliedException.Reason.EXPERIMENT_DRAFT);

            case RUNNING:
                final Uri uri = user.toUri();
                String userId = uri.getLastPathSegment();
                // String.hashCode and a seeded java.util.Random are both fully specified, so the
                // same user id always gives the same draw on every device and run. This keeps the
                // assignment stable per user.
                int seed = userId.hashCode();
                Random random = new Random(seed);

                // The draw is in 0..99 and the buckets are cumulative. For example, shares of 30
                // and 70 map draws 0-29 to the first variation and 30-99 to the second.
                int draw = random.nextInt(100);
                int sum = 0;
                Variation[] variations = experiment.getVariations();
                ArrayList<Integer> percentages = new ArrayList<Integer>();
                for (Variation variation: variations) {
                    int percentage = variation.getPercentage();
                    // Each share is capped at 100 before it is summed.
                    percentage = (percentage > 100) ? 100 : percentage;
                    percentages.add(percentage);
                }
                int index = 0;
                for (int percentage : percentages) {
                    sum += percentage;
                    if (draw < sum) {
                        result = variations[index];
                        break;
                    }
                    index++;
                }
                // Reached when there are no variations, or when their shares add up to no more
                // than the draw, e.g. a total of 80 with a draw of 85.
                if (result == null) {
                    throw new RuntimeException("Unexpected error.");
                }
                break;
            case PAUSED:
                throw new ExperimentNotAppliedException("Experiment has paused.", ExperimentNotAppliedException.Reason.EXPERIMENT_PAUSED);

            case TERMINATED:
                Variation chosenVariation = experiment.getChosenVariation();
                if (chosenVariation != null) {
                    result = chosenVariation;
                } else {
                    throw new ExperimentNotAppliedException("Experiment has terminated with no specified variation.", ExperimentNotAppliedException.Reason.EXPERIMENT_TERMINATED_WITH_NO_VARIATION);
                }
                break;
            default:
                throw new RuntimeException("Unknown status!");
        }

        return result;
    }
}
