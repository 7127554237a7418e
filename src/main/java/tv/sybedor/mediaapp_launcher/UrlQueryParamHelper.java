/*
 * Keeps UrlQueryParameters in step with the box. The constructor publishes the stored first-launch
 * time, if any, and the current media app, launcher and firmware versions; the update methods
 * publish them again after they change. The first-launch time lives in the given SharedPreferences
 * under one key and is written only once.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.SharedPreferences;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

/**
 * Fills UrlQueryParameters: the first server time the launcher saw (kept in the preferences), the
 * installed media app and launcher versions and the firmware version.
 */
public class UrlQueryParamHelper {
    private static final String FIRST_LAUNCH_TIME_KEY = "first_launch_time";

    /**
     * Until a time is stored, first_launch stays out of the query; updateFirstLaunchTime adds it.
     */
    public UrlQueryParamHelper(Context context, SharedPreferences preferences) {
        if (preferences.contains(FIRST_LAUNCH_TIME_KEY)) {
            long firstLaunchTime = preferences.getLong(FIRST_LAUNCH_TIME_KEY, 0);
            UrlQueryParameters.setFirstLaunchTime(String.valueOf(firstLaunchTime));
        }
        setVersions(context);
        UrlQueryParameters.setFirmwareVersion(String.valueOf(KnownDevices.getFirmwareVersion()));
    }

    /**
     * Keeps the first time given (the env check's server time, in seconds); later times are not
     * stored.
     */
    public void updateFirstLaunchTime(SharedPreferences preferences, long timestamp) {
        // The new timestamp is the default, so on the first call the published value is that
        // timestamp; afterwards the stored value wins, e.g. stored 1000 and a call with 2000
        // publish 1000.
        long firstLaunchTime = preferences.getLong(FIRST_LAUNCH_TIME_KEY, timestamp);
        if (!preferences.contains(FIRST_LAUNCH_TIME_KEY)) {
            // apply() writes in the background; the published value does not wait for it.
            preferences.edit().putLong(FIRST_LAUNCH_TIME_KEY, timestamp).apply();
        }
        UrlQueryParameters.setFirstLaunchTime(String.valueOf(firstLaunchTime));
    }

    public void updateMediaappParameters(LauncherApp launcherApp) {
        setVersions(launcherApp);
    }

    public void updateFirmwareParameters(LauncherApp launcherApp) {
        UrlQueryParameters.setFirmwareVersion(String.valueOf(KnownDevices.getFirmwareVersion()));
    }

    /**
     * A package that is not installed removes its parameter.
     */
    private void setVersions(Context context) {
        // A null version from versionCode removes the parameter rather than sending an empty
        // value.
        UrlQueryParameters.setMediaappVersion(versionCode(context, MediaAppPackage.PACKAGE));
        // The launcher's own version is looked up by its package name.
        UrlQueryParameters.setLauncherVersion(versionCode(context, context.getPackageName()));
    }

    private String versionCode(Context context, String packageName) {
        InstalledApplication app = InstalledApplicationsList.app(context, packageName);
        return (app == null) ? null : String.valueOf(app.versionCode());
    }
}
