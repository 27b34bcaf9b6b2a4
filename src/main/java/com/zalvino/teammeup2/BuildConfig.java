package com.zalvino.teammeup2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
