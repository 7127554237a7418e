/*
 * Derives every server URL from baseUrl and every local path from filesDirPath once, at
 * construction. The signature URL is the properties URL with ".sig" added. Locally, the properties
 * file and the downloaded images folder sit beside a temporary properties file and a temporary
 * folder. Neither base should end in "/", or the joined paths get a double slash.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

/**
 * Where the backgrounds come from and where they are kept. The server holds
 * backgrounds.properties, its signature backgrounds.properties.sig and the images it lists.
 */
public class Settings {
    private static final String PROPERTIES_FILE = "backgrounds.properties";

    public final String baseUrl;
    public final String propertiesFileUrl;
    public final String signatureFileUrl;
    public final String publicKeyName;
    public final String propertiesFilePath;
    public final String tmpPropertiesFilePath;
    public final String downloadedBackgroundsPath;
    public final String tmpFolderPath;

    public Settings(String baseUrl, String filesDirPath, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.propertiesFileUrl = baseUrl + "/" + PROPERTIES_FILE;
        this.signatureFileUrl = propertiesFileUrl + ".sig";
        this.publicKeyName = publicKeyName;
        // Same file name locally as on the server, placed directly in filesDirPath.
        this.propertiesFilePath = filesDirPath + "/" + PROPERTIES_FILE;
        this.tmpPropertiesFilePath = filesDirPath + "/backgrounds_tmp.properties";
        this.downloadedBackgroundsPath = filesDirPath + "/backgrounds";
        this.tmpFolderPath = filesDirPath + "/backgrounds_tmp";
    }
}
