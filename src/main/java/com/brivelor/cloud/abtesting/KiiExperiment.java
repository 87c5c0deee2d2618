package com.brivelor.cloud.abtesting;

import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An A/B test experiment of the app, as stored in the cloud: its status, its variations with the
 * share (percentage) of users each gets, and the variation chosen when it ended.
 */
public class KiiExperiment {
    private final ExperimentStatus status;
    private final Variation[] variations;
    private final Variation chosen;

    KiiExperiment(JSONObject fields) {
        // An unknown or missing status makes valueOf throw IllegalArgumentException.
        status = ExperimentStatus.valueOf(fields.optString("status"));
        JSONArray array = fields.optJSONArray("variations");
        // A missing "variations" array gives an empty array, not null.
        variations = new Variation[array == null ? 0 : array.length()];
        Variation chosen = null;
        for (int i = 0; i < variations.length; i++) {
            JSONObject v = array.optJSONObject(i);
            variations[i] = new Variation(v.optString("name"), v.optInt("percentage"));
            // chosen stays null when no variation's name matches "chosenVariation". With duplicate
            // names, the last match wins.
            if (variations[i].getName().equals(fields.optString("chosenVariation"))) {
                chosen = variations[i];
            }
        }
        this.chosen = chosen;
    }

    /** Reads the experiment from the cloud. */
    public static KiiExperiment getByID(String id) throws IOException, AppException {
        // The id is URI-encoded so it stays one path segment.
        return new KiiExperiment(Kii.request("GET", "experiments/" + Uri.encode(id), null, null));
    }

    public ExperimentStatus getStatus() {
        return status;
    }

    public Variation[] getVariations() {
        return variations;
    }

    /** Null unless the experiment ended with a variation chosen for every user. */
    public Variation getChosenVariation() {
        return chosen;
    }
}
