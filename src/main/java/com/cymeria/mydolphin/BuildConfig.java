package com.cymeria.mydolphin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnelix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "calneLix";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.0.19";
  public static final String BRAND = "pentair";
  public static final boolean TRANSLATE = true;
  public static final boolean ISTECH = true;
}
