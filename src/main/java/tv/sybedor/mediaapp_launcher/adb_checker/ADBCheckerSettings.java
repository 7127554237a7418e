/*
 * Bundles the server base URL, the local root folder and the public key name, and derives the
 * version file URL as baseUrl plus "/adb_check.json".
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import java.io.File;

/**
 * Where the ADB checker finds its signed version file and the MAC filter files.
 */
public class ADBCheckerSettings {

    private static final String VERSION_FILE_NAME = "adb_check.json";

    public final String baseUrl;
    public final File rootFolder;
    public final String publicKeyName;
    public final String versionFileUrl;

    public ADBCheckerSettings(String baseUrl, File rootFolder, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.rootFolder = rootFolder;
        this.publicKeyName = publicKeyName;
        // A baseUrl that already ends in "/" yields "//" before the file name.
        this.versionFileUrl = baseUrl + "/" + VERSION_FILE_NAME;
    }
}
