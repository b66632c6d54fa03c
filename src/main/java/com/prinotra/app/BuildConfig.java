package com.prinotra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "net.example.sample_app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 597;

  public static final String VERSION_NAME = "1.23.597";

  public static final String BROKER_HOST = "broker.sample-app.example";

  public static final String SITE_BASE_URL = "https://sample-app.example";

  public static final String TRANSLATOR_HOST = "translator.sample-app.example";
}
