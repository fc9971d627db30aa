package com.calrerio.smart_analysis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrerio.smart_analysis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 189;
  public static final String VERSION_NAME = "1.8.23";
}
