package me.organize.android;

public final class BuildConfig {
    public static boolean DEBUG;
}
