package ru.brivavia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_DEV_SERVER = false;
  public static final boolean IGNORE_CERT_ERROR = false;
  public static final String APP_NAME = "BrivaVia";
  public static final String LIBRARY_PACKAGE_NAME = "ru.brivavia";
  public static final String BUILD_TYPE = "release";
  public static final long TIMESTAMP = 1657957541026L;
}
