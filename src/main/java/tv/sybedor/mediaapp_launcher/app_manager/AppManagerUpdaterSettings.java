/*
 * Bundles the server base URL, the local root folder and the public key name, and fixes the APK
 * and update record file names used in rootFolder. The version file URL is baseUrl plus
 * "/app_manager.json", so a trailing slash on baseUrl gives a double one.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.io.File;

/**
 * Where the app manager finds its signed version file and APKs, and the names of the downloaded
 * APK and of the saved update record in rootFolder.
 */
public class AppManagerUpdaterSettings {

    private static final String VERSION_FILE_NAME = "app_manager.json";

    public final String baseUrl;
    public final File rootFolder;
    public final String publicKeyName;
    public final String versionFileUrl;
    public final String newApkName = "app_manager.apk";
    public final String updateInfoName = "app_manager_update_info.json";

    public AppManagerUpdaterSettings(String baseUrl, File rootFolder, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.rootFolder = rootFolder;
        this.publicKeyName = publicKeyName;
        this.versionFileUrl = baseUrl + "/" + VERSION_FILE_NAME;
    }
}
