package com.telribex.expression;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
