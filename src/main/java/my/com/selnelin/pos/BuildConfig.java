package my.com.selnelin.pos;

public final class BuildConfig {
  public static final String APPLICATION_ID    = "my.com.selnelin.pos";
  public static final String API_BASE          = "https://api.pos.example";
  public static final int    VERSION_CODE      = 21708;
  public static final String VERSION_NAME      = "2.17.8";

  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
