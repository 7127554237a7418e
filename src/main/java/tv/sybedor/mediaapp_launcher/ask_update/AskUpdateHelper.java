/*
 * Decides for each update target whether the prompt may be shown now, by combining the state
 * reported by that target's updater with the last prompt time kept in SharedPreferences.
 * AskUpdate.hide() writes that time through the save methods, and each need method asks again only
 * once the fixed interval has passed since it.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdateInfo;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;

public class AskUpdateHelper
{
    private final LauncherApp launcherApp;
    private final Updater mediaappUpdater;
    private final Updater launcherUpdater;
    private final FirmwareUpdater firmwareUpdater;

    private final GSUpdater googleServicesUpdater;

    /**
     * Always the release interval here, since the constructor assigns only that constant.
     */
    private final long updateInterval;

    private final SharedPreferences preferences;

    /**
     * One SharedPreferences key per target, each holding the last prompt time in milliseconds.
     */
    private static final String MEDIAAPP_LAST_TIME_UPDATING = "mediaapp_last_time_updating";
    private static final String LAUNCHER_LAST_TIME_UPDATING = "launcher_last_time_updating";
    private static final String FIRMWARE_LAST_TIME_UPDATING = "firmware_last_time_updating";
    private static final String GOOGLE_SERVICES_LAST_TIME_UPDATING = "google_services_last_time_updating";


    /**
     * 1000 * 60 * 60 * 8 = 28,800,000 ms, or 8 hours; it is computed in int but stays well within
     * int range. The debug value is 20,000 ms.
     */
    public static final long ASK_UPDATE_INTERVAL_MS_RELEASE = 1000 * 60 * 60 * 8;
    public static final long ASK_UPDATE_INTERVAL_MS_DEBUG = 1000 * 20;

    public AskUpdateHelper(LauncherApp launcherApp)
    {
        this.launcherApp = launcherApp;

        this.preferences = launcherApp.getPreferences();

        mediaappUpdater = launcherApp.getMediaappUpdater();
        launcherUpdater = launcherApp.getLauncherUpdater();
        firmwareUpdater = launcherApp.getFirmwareUpdater();
        googleServicesUpdater = launcherApp.getGoogleServiceUpdater();

        updateInterval = ASK_UPDATE_INTERVAL_MS_RELEASE;
    }

    /**
     * True only when the updater has both version values, the app is installed, the available
     * version code is higher than the installed one and the interval has passed. For example,
     * installed 120, available 121, last prompt 9 hours ago gives true; if the app is not
     * installed the result is false.
     */
    public boolean needUpdateMediaapp()
    {
        boolean needUpdate = false;

        if (mediaappUpdater.hasMinSupportedVersionCode() && mediaappUpdater.hasCurrentVersion())
        {
            InstalledApplication mediaappApplication = InstalledApplicationsList.app(launcherApp, "kz.telecom.tv_stb");

            if (mediaappApplication != null)
            {
                int mediaappInstalled = mediaappApplication.versionCode();
                int mediaappHave = mediaappUpdater.currentVersionCode();

                if (mediaappHave > mediaappInstalled)
                {
                    needUpdate = isItTimeToAskUpdate(MEDIAAPP_LAST_TIME_UPDATING, updateInterval);
                }
            }
        }

        return needUpdate;
    }

    /**
     * Unlike the media app check, no installed version is compared here; the result depends only
     * on the updater's two flags and the interval.
     */
    public boolean needUpdateLauncher()
    {
        boolean needUpdate = false;

        if (launcherUpdater.hasMinSupportedVersionCode() && launcherUpdater.hasCurrentVersion())
        {
            needUpdate = isItTimeToAskUpdate(LAUNCHER_LAST_TIME_UPDATING, updateInterval);
        }

        return needUpdate;
    }

    /**
     * Needs a firmware update ready and a user dialog enabled, then the interval check.
     */
    public boolean needUpdateFirmware()
    {
        boolean needUpdate = false;

        if (firmwareUpdater.isReadyToUpdate() && firmwareUpdater.hasUserDialog())
        {
            needUpdate = isItTimeToAskUpdate(FIRMWARE_LAST_TIME_UPDATING, updateInterval);
        }

        return needUpdate;
    }

    public boolean needUpdateGoogleServices()
    {
        // No prompt when the installed services already have the version of the last update info.
        GSUpdateInfo updateInfo = googleServicesUpdater.getLastUpdateInfo();
        InstalledApplication googleServices = InstalledApplicationsList.app(launcherApp, "com.google.android.gms");
        // If the update info or the installed package is missing, the version check is skipped and
        // only the interval decides.
        if (updateInfo != null && googleServices != null
                && googleServices.versionCode() >= updateInfo.getNewServicesVersion())
        {
            return false;
        }

        return isItTimeToAskUpdate(GOOGLE_SERVICES_LAST_TIME_UPDATING, updateInterval);
    }

    public void saveMediaappUpdateTime()
    {
        setUpdateTime(MEDIAAPP_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveLauncherUpdateTime()
    {
        setUpdateTime(LAUNCHER_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveFirmwareUpdateTime()
    {
        setUpdateTime(FIRMWARE_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveGoogleServicesUpdateTime()
    {
        setUpdateTime(GOOGLE_SERVICES_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    /**
     * A key that was never saved reads as 0, so the first check passes once the clock is past the
     * interval. The comparison is strict: with a save at T and 28,800,000 ms, a check at exactly T
     * + 28,800,000 returns false.
     */
    private boolean isItTimeToAskUpdate(String lastTimeUpdating, long intervalMillis)
    {
        long currentTimeMillis = System.currentTimeMillis();
        long t = preferences.getLong(lastTimeUpdating, 0);

        return t + intervalMillis < currentTimeMillis;
    }

    /**
     * commit writes synchronously; the lint warning that suggests apply instead is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    private void setUpdateTime(String lastTimeUpdating, long millis)
    {
        preferences.edit().putLong(lastTimeUpdating, millis).commit();
    }
}
