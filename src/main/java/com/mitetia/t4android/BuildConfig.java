package com.mitetia.t4android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitetia.t4android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "T4";
  public static final int VERSION_CODE = 181;
  public static final String VERSION_NAME = "4.7.14.66";
}
