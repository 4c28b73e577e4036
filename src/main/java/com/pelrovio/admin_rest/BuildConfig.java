package com.pelrovio.admin_rest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.merchantsuite.app";
  public static final String BUILD_TYPE = "release";
  public static final String SHELL_SUPPORT_API_BASE = "https://staging.merchantsuite.example";
  public static final String VERSION_NAME = "1.0.0-Preview";
  public static final int VERSION_CODE = 33810;
}
