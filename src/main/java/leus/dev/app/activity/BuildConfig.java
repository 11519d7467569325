package leus.dev.app.activity;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.leus.inboxgames";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2038;
    public static final String VERSION_NAME = "Krypton vs Wakanda - 3.8";
}
