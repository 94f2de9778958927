package ua.bridalin.vpn;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ua.bridalin.vpn";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "site";
    public static final boolean SELF_UPDATE = true;
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.1.1";
}
