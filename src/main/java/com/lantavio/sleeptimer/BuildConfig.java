package com.lantavio.sleeptimer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
