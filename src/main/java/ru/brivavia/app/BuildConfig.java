package ru.brivavia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.kingdom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kingdom";
  public static final int VERSION_CODE = 391;
  public static final String VERSION_NAME = "4.4.27";
  // Field from build type: release
  public static final boolean SERVER_LOGGING = false;
  // Field from build type: release
  public static final boolean CRASHLYTICS_DISABLED = false;
}
