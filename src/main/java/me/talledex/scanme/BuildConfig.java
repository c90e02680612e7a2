package me.talledex.scanme;

public final class BuildConfig {
    public static boolean DEBUG;
}
