package it.ixlera.android.scopa.scopaliscia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.ixlera.android.scopa.scopaliscia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2022.04-023";
  public static final int VERSION_CODE = 10;
}
