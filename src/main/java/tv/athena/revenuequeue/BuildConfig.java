package tv.athena.revenuequeue;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from build type: release
  public static final String BUILD_TYPE = "release";
  // Fields from product flavor: 
  public static final String FLAVOR = "";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 586;
  public static final String APPLICATION_ID = "tv.athena.revenuequeue";
  public static final String VERSION_NAME = "4.0.0.5-bdpay-SNAPSHOT";
}
