package io.prover.swypeid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.prover.swypeid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "total";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.5.6";
}
