package com.veldenix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veldenix.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.8";
  public static final int VERSION_CODE = 75;
}
