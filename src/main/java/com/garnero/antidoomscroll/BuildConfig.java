package com.garnero.antidoomscroll;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnero.antidoomscroll";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  public static final int CHECK_INTERVAL_MINUTES = 10;
  public static final int LIMIT_DEFAULT_MINUTES = 30;
  public static final int LIMIT_MAX_MINUTES = 60;
  public static final int LIMIT_MIN_MINUTES = 10;
  public static final boolean LIMIT_SLIDER = true;
}
