/*
 * Builds and returns an Updater set up for the launcher package. It joins a fixed server base with
 * per-file paths, names the local target files and turns on the minimum-supported-version check.
 * It then calls prepare() and records the installed version code, in that order.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class LauncherUpdaterHelper {

    private static final String LAUNCHER_UPDATE_SERVER = "http://launcher-updates.example/launcher";

    private static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/ProviderLauncher_min_supported_version_code.txt";
    /**
     * The %APK_FILE% token stays in the joined URL as written, so the APK URL is the server base
     * followed by /%APK_FILE%.
     */
    private static final String LAUNCHER_APK_URL = "/%APK_FILE%";
    private static final String LAUNCHER_VERSION_CODE_URL = "/ProviderLauncher.apk.version";

    private static final String LAUNCHER_APK_TARGET_FILE = "ProviderLauncher.apk";
    private static final String LAUNCHER_VERSION_CODE_TARGET_FILE = "ProviderLauncher.apk.version";

    private static final String LAUNCHER_UPDATER_NAME  = "LAUNCHER_UPDATER";

    public static Updater create(Context context) {
        String minSupportedVersionCodeUrl = LAUNCHER_UPDATE_SERVER + LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL;
        String apkUrl = LAUNCHER_UPDATE_SERVER + LAUNCHER_APK_URL;
        String versionCodeUrl = LAUNCHER_UPDATE_SERVER + LAUNCHER_VERSION_CODE_URL;

        Updater updater = new Updater(context);

        updater.setName(LAUNCHER_UPDATER_NAME);
        updater.setUpdatedPackage("kz.telecom.tv_launcher");
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(minSupportedVersionCodeUrl);
        updater.setApkUrl(apkUrl);
        updater.setApkTargetFile(LAUNCHER_APK_TARGET_FILE);
        updater.setVersionCodeUrl(versionCodeUrl);
        updater.setVersionCodeTargetFile(LAUNCHER_VERSION_CODE_TARGET_FILE);

        // prepare() runs after every setter and before the installed version code is set. The
        // media-app helper keeps the same order.
        updater.prepare();
        // The installed version is read from the package this code runs in
        // (context.getPackageName()), not from the literal passed to setUpdatedPackage. The lookup
        // result is used without a null check.
        updater.setInstalledVersionCode(
                InstalledApplicationsList
                        .app(context, context.getPackageName())
                        .versionCode()
        );

        return updater;
    }
}
