/*
 * Fixes the build kind, the configuration and the package file name as compile-time constants. The
 * build is set to the distribution kind and the configuration to release.
 */
package tv.sybedor.mediaapp_launcher;

public class BuildSettings
{
    public static final int BUILD_RC = 1;
    public static final int BUILD_DISTR = 2;
    public static final int BUILD_DEV = 3;

    public static final int CONFIGURATION_RELEASE = 1;
    public static final int CONFIGURATION_DEBUG = 2;

    public static final int build = BuildSettings.BUILD_DISTR;
    public static final int configuration = BuildSettings.CONFIGURATION_RELEASE;

    public static final String buildFile = "KAZTELEKOMLauncher-manifest_21102.apk";
}
