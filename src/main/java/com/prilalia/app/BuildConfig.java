package com.prilalia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prilalia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10066;
  public static final String VERSION_NAME = "1.0.66";
}
