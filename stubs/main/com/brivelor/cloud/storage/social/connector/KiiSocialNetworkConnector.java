package com.brivelor.cloud.storage.social.connector;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the cloud SDK's social network connector (not rebuilt): the providers it names.
 */
public class KiiSocialNetworkConnector {

    public enum Provider implements Parcelable {
        GOOGLE;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }
    }
}
