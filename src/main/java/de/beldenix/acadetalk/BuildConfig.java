package de.beldenix.acadetalk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
