package com.telnevel.phoneandpebblefinder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
