/*
 * Holds the package name that the launcher launches, installs and version-checks as the media app.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppPackage {

    public static final String PACKAGE = "kz.telecom.tv_stb";
}
