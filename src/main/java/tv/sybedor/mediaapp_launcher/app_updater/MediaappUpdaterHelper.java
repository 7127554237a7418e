/*
 * Builds and returns an Updater for the separate media-app package. The steps match the launcher
 * helper, but the server base, remote paths, target file names and updater name differ. The
 * installed version code is looked up by the same literal package that is handed to
 * setUpdatedPackage. It is recorded only when that package is found, so on a device without the
 * media app the Updater gets no installed version from here.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class MediaappUpdaterHelper {

    private static final String MEDIAAPP_UPDATE_SERVER = "http://app-updates.example/stb-app";

    private static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL = "/Provider_stb_min_supported_version_code.txt";
    private static final String MEDIAAPP_APK_URL = "/%APK_FILE%";
    private static final String MEDIAAPP_VERSION_CODE_URL = "/Provider_stb.apk.version";

    private static final String MEDIAAPP_APK_TARGET_FILE = "Provider_stb.apk";
    private static final String MEDIAAPP_VERSION_CODE_TARGET_FILE = "Provider_std.apk.version";

    private static final String MEDIAAPP_UPDATER_NAME  = "MEDIAAPP UPDATER";

    public static Updater create(Context context) {
        String minSupportedVersionCodeUrl = MEDIAAPP_UPDATE_SERVER + MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL;
        String apkUrl = MEDIAAPP_UPDATE_SERVER + MEDIAAPP_APK_URL;
        String versionCodeUrl = MEDIAAPP_UPDATE_SERVER + MEDIAAPP_VERSION_CODE_URL;

        Updater updater = new Updater(context);

        updater.setName(MEDIAAPP_UPDATER_NAME);
        updater.setUpdatedPackage("kz.telecom.tv_stb");
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(minSupportedVersionCodeUrl);
        updater.setApkUrl(apkUrl);
        updater.setApkTargetFile(MEDIAAPP_APK_TARGET_FILE);
        updater.setVersionCodeUrl(versionCodeUrl);
        updater.setVersionCodeTargetFile(MEDIAAPP_VERSION_CODE_TARGET_FILE);

        // prepare() comes after all setters and before the optional installed-version step, so
        // both helpers call prepare() with the same configuration state.
        updater.prepare();
        // The lookup uses the updated package itself, so the recorded version belongs to the app
        // being updated, not to the launcher.
        InstalledApplication mediaApp = InstalledApplicationsList
                .app(
                        context,
                        "kz.telecom.tv_stb"
                );
        // When the media app is not installed the lookup yields null. setInstalledVersionCode is
        // then skipped, leaving whatever installed version the Updater holds after prepare().
        if (null != mediaApp) {
            updater.setInstalledVersionCode(mediaApp.versionCode());
        }

        return updater;
    }
}
