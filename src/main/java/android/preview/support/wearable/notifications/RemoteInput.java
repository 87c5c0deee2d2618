package android.preview.support.wearable.notifications;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@code RemoteInput} describes input to request from the user.
 *
 * <p>You can add a RemoteInput to an action by using
 * {@link WearableNotifications.Action.Builder#addRemoteInput}.
 */
public class RemoteInput implements Parcelable {
    private static final String KEY_RETURN_KEY = "return_key";
    private static final String KEY_LABEL = "label";
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_ALLOW_FREE_FORM_INPUT = "allowFreeFormInput";
    /**
     * Rebuilds an instance from the single Bundle written by writeToParcel.
     */
    public static final Parcelable.Creator<RemoteInput> CREATOR
            = new Parcelable.Creator<RemoteInput>() {
        @Override
        public RemoteInput createFromParcel(Parcel in) {
            return new RemoteInput(in);
        }

        @Override
        public RemoteInput[] newArray(int size) {
            return new RemoteInput[size];
        }
    };

    /**
     * The result key this input will be stored with on the action intent.
     */
    public final String returnKey;

    /**
     * The label to display while asking for input.
     */
    public final String label;

    /**
     * Possible choices available to the user for this input.
     */
    public final String[] choices;

    /**
     * Whether or not this input allows free form text.
     */
    public final boolean allowFreeFormInput;

    /**
     * A {@link RemoteInput} object.
     *
     * @param returnKey the result key to store the text under as part of the extras.  Cannot be null.
     * @param label the label to display while asking for input.
     * @param choices possible choices available for the user to input.
     * @param allowFreeFormInput whether or not free form text input is allowed.
     */
    private RemoteInput(String returnKey, String label, String[] choices,
            boolean allowFreeFormInput) {
        // The return key is checked first, so a null key is reported before the choices rule.
        if (returnKey == null) {
            throw new IllegalArgumentException("Return key can't be null");
        }
        this.returnKey = returnKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        // At least one way to answer is required: free-form input allowed, or a non-empty choices
        // array. For example, allowFreeFormInput false with zero choices throws.
        if (!allowFreeFormInput && (choices == null || choices.length == 0)) {
            throw new IllegalArgumentException("allowFreeFormInput must be true" +
                                                " or choices must be non-null and non-empty");
        }
    }

    /**
     * Skips the constructor checks; a missing key reads back as null, or as false for the boolean.
     */
    private RemoteInput(Parcel in) {
        // Reads the Bundle with the default class loader, which is enough for strings and
        // booleans.
        Bundle data = in.readBundle();
        returnKey = data.getString(KEY_RETURN_KEY);
        label = data.getString(KEY_LABEL);
        choices = data.getStringArray(KEY_CHOICES);
        allowFreeFormInput = data.getBoolean(KEY_ALLOW_FREE_FORM_INPUT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go into a Bundle so keys can be added or left out without breaking how the parcel
        // is read.
        Bundle data = new Bundle();
        data.putString(KEY_RETURN_KEY, returnKey);
        // Label and choices are written only when they are non-null; on reading, a missing key
        // comes back as null, so null survives the round trip.
        if (label != null) {
            data.putString(KEY_LABEL, label);
        }
        if (choices != null) {
            data.putStringArray(KEY_CHOICES, choices);
        }
        data.putBoolean(KEY_ALLOW_FREE_FORM_INPUT, allowFreeFormInput);
        out.writeBundle(data);
    }

    /**
     * Builder class for {@link RemoteInput} objects.
     */
    public static class Builder {
        private final String mReturnKey;
        private String mLabel;
        private String[] mChoices;
        /**
         * Defaults to true, so a builder with no choices still passes the constructor check.
         */
        private boolean mAllowFreeFormInput = true;

        /**
         * Constructs builder for a {@link RemoteInput} object.
         *
         * @param returnKey the result key to store the text under as part of the extras.
         */
        public Builder(String returnKey) {
            // A null key is accepted here but is rejected by build().
            mReturnKey = returnKey;
        }

        /**
         * Sets the label to display while asking the user for input.
         *
         * @param label the label to display while asking for input.
         */
        public Builder setLabel(String label) {
            mLabel = label;
            return this;
        }

        /**
         * Sets a list of choices the user can select from for their input.
         *
         * @param choices the list of possible choices to manually reply to the source notification
         *                on the device.
         *
         *                Optional, defaults to none.
         */
        public Builder setChoices(String[] choices) {
            mChoices = choices;
            return this;
        }

        /**
         * Sets whether or not the user can provide arbitrary text input in a
         * {@link RemoteInput}.
         *
         * @param allowFreeFormInput whether or not free form text input is allowed.
         *
         *                           Optional, defaults to {@code true}.
         */
        public Builder setAllowFreeFormInput(boolean allowFreeFormInput) {
            mAllowFreeFormInput = allowFreeFormInput;
            return this;
        }

        /**
         * Creates a {@link RemoteInput} object with the options that were set.
         */
        public RemoteInput build() {
            return new RemoteInput(
                    mReturnKey,
                    mLabel,
                    mChoices,
                    mAllowFreeFormInput);
        }
    }
}
