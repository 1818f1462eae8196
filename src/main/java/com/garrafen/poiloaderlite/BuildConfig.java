package com.garrafen.poiloaderlite;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
