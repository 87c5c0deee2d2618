package com.mapbox.mapboxforandroid;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
