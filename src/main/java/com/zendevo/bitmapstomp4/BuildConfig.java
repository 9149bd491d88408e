package com.zendevo.bitmapstomp4;

/**
 * Automatic generated constant class
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "5.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.zendevo.bitmapstomp4";
}
