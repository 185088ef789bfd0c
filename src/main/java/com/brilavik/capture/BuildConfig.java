package com.brilavik.capture;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
