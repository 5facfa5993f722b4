package com.evtalio.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtalio.reader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "0.3.24";
  public static final String DEFAULT_API_ENDPOINT = "https://api.reader-service.example/v1";
}
