/*
 * Derives the filter URL and its signature URL from baseUrl at construction and keeps the local
 * root folder and public key beside them; the signature URL is always the filter URL with ".sig"
 * appended.
 */
package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;

/**
 * Where the app filter comes from and where it is kept: app_filter.json and its signature
 * app_filter.json.sig on the server under baseUrl.
 */
public class Settings {
    public final String appFilterUrl;
    public final String signatureUrl;
    public final File rootFolder;
    public final String publicKey;

    public Settings(String baseUrl, File rootFolder, String publicKey) {
        this.appFilterUrl = baseUrl + "/app_filter.json";
        this.signatureUrl = appFilterUrl + ".sig";
        this.rootFolder = rootFolder;
        this.publicKey = publicKey;
    }
}
