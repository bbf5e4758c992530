package je.hollis.jtapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "je.hollis.jtapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2966;
  public static final String VERSION_NAME = "4.9.0";
}
