package zenbelio.com.videoediting;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "zenbelio.com.videoediting";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 150;
  // Field from default config.
  public static final String VERSION_NAME = "11.2.7";
}
