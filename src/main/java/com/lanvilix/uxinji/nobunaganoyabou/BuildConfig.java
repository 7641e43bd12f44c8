package com.lanvilix.uxinji.nobunaganoyabou;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
