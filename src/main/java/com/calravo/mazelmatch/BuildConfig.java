package com.calravo.mazelmatch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calravo.mazelmatch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mzl";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.65";
}
