package com.elritia.fm.meiting;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
