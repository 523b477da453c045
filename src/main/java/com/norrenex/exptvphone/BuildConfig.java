package com.norrenex.exptvphone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
