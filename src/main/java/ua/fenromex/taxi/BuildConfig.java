package ua.fenromex.taxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ua.fenromex.taxi";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.1.57";
  public static final int VERSION_CODE = 138;
}
