package com.android.update;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.wetek.weupdate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wetek";
  public static final int VERSION_CODE = 1072;
  public static final String VERSION_NAME = "2.0.38.2";
}
