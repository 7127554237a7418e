/*
 * Bundles the fixed locations for the Google services updater. The version file's URL is derived
 * once, in the constructor, from baseUrl.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.io.File;

/**
 * Where the Google services updater finds its signed version file and APKs.
 */
public class GSUpdaterSettings {

    private static final String VERSION_FILE_NAME = "google_services.json";

    public final String baseUrl;
    public final File rootFolder;
    public final String publicKeyName;
    public final String versionFileUrl;

    public GSUpdaterSettings(String baseUrl, File rootFolder, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.rootFolder = rootFolder;
        this.publicKeyName = publicKeyName;
        // baseUrl "base" gives "base/google_services.json". No slash is trimmed, so "base/" gives
        // "base//google_services.json".
        this.versionFileUrl = baseUrl + "/" + VERSION_FILE_NAME;
    }
}
