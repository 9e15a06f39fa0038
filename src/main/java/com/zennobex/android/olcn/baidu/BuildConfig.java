package com.zennobex.android.olcn.baidu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
