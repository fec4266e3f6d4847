package com.zalremex.gui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
