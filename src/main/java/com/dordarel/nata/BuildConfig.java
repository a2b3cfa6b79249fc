package com.dordarel.nata;

public final class BuildConfig {
  public static final long BUILD_TIME_MILLIS = 1712609347380L;

  public static final String APPLICATION_ID = "com.dordarel.nata";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 536;

  public static final String VERSION_NAME = "1.0.21";
}
