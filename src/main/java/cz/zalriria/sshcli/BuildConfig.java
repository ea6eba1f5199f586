package cz.zalriria.sshcli;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cz.zalriria.sshcli";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "0.67.0-diag";
    /** Build timestamp, yyyyMMdd-HHmm. */
    public static final String BUILD_TIME = "20261104-1955";
}
