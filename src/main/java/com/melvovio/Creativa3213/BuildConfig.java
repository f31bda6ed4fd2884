package com.melvovio.Creativa3213;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
