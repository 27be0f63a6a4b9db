package com.mirabex.tunekast3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mirabex.tunekast1717_139";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tunekast1717_139";
  public static final int VERSION_CODE = 600;
  public static final String VERSION_NAME = "6.8.0.30";
}
