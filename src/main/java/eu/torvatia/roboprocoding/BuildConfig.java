package eu.torvatia.roboprocoding;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "eu.torvatia.roboprocoding";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "6.0.4";
    public static final int VERSION_CODE = 604;
}
