/*
 * Picks one update entry from a parsed version list for this device and decides whether its APK
 * should be fetched. check() validates the local info, then walks the list once through
 * isSuitableItem, which filters by package id, firmware version, installed version code and
 * finally a MAC filter check. Matching delete entries are collected as package ids to uninstall,
 * and the first matching install entry becomes the update. That entry is compared with the update
 * record saved under settings.rootFolder, and the file is rewritten when the two differ.
 * getSuitableItem and getApplicationsToDelete only carry results after check() has run.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;

public class AppManagerUpdateInspector {
    @NonNull
    private final AppManagerLocalInfo appManagerLocalInfo;
    @NonNull
    private final MacFilterLoader macFilterLoader;
    @NonNull
    private final List<AppManagerUpdateItem> itemList;
    private final AppManagerUpdaterSettings settings;
    private final MacInfo macInfo;
    private AppManagerUpdateItem suitableItem;
    /**
     * Filled by check() and never cleared, so ids accumulate if check() runs more than once on the
     * same instance.
     */
    private List<String> suitableItemsToDelete;

    public AppManagerUpdateInspector(@NonNull AppManagerLocalInfo appManagerLocalInfo,
                                     @NonNull List<AppManagerUpdateItem> itemList,
                                     AppManagerUpdaterSettings settings,
                                     MacFilterLoader macFilterLoader
    ) {
        this.appManagerLocalInfo = appManagerLocalInfo;
        this.itemList = itemList;
        this.settings = settings;
        this.macFilterLoader = macFilterLoader;
        this.macInfo = new MacInfo();
        this.suitableItemsToDelete = new ArrayList<>();
    }

    /**
     * Returns UNKNOWN_ERROR for invalid local info and UPDATES_NOT_FOUND_IN_LIST when the list is
     * empty or no install entry matches; otherwise TRY_DOWNLOAD_APK or DOWNLOAD_AGAIN, depending
     * on the saved record.
     */
    public Result check() {
        if (!appManagerLocalInfo.isValid()) {
            return Result.UNKNOWN_ERROR;
        }
        if (itemList.isEmpty()) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        //find suitable
        AppManagerUpdateItem suitableUpdate = null;
        for (AppManagerUpdateItem item : itemList) {
            if (!isSuitableItem(item, appManagerLocalInfo)) continue;

            if (item.isDeleteFromDevice()) {
                suitableItemsToDelete.add(item.getPackageId());
                continue;
            }

            // Only the first matching install entry is kept, so list order sets priority; delete
            // entries are still collected after it.
            if (suitableUpdate == null) {
                suitableUpdate = item;
            }
        }

        // Assigned even when null, so getSuitableItem reflects this run rather than an earlier
        // one.
        suitableItem = suitableUpdate;
        if (suitableUpdate == null) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        //check previous load
        final AppManagerUpdateInfo currentInfo = new AppManagerUpdateInfo.Builder()
            .packageId(suitableUpdate.getPackageId())
            .versionCode(suitableUpdate.getVersionCode())
            .pathToApk(suitableUpdate.getPathToApk())
            .md5(suitableUpdate.getMd5())
            .build();
        final String filePath = new File(settings.rootFolder, settings.updateInfoName).getPath();
        final AppManagerUpdateInfo previous = AppManagerUpdateInfo.createFromFile(filePath);
        // When no saved record can be read, the current one is written and a download is
        // attempted.
        if (previous == null) {
            currentInfo.saveToFile(filePath);
            return Result.TRY_DOWNLOAD_APK;
        }

        // An equal record lets the updater reuse an existing APK if its MD5 matches.
        if (currentInfo.equals(previous)) {
            return Result.TRY_DOWNLOAD_APK;
        }

        // A changed record is overwritten so the next run compares against this entry;
        // DOWNLOAD_AGAIN makes the updater discard any existing APK.
        currentInfo.saveToFile(filePath);
        return Result.DOWNLOAD_AGAIN;

    }

    public AppManagerUpdateItem getSuitableItem() {
        return suitableItem;
    }

    public List<String> getApplicationsToDelete() {
        return suitableItemsToDelete;
    }

    /**
     * Runs the local checks first and the MAC filter check last; any failed step returns false
     * immediately.
     */
    private boolean isSuitableItem(AppManagerUpdateItem item, AppManagerLocalInfo localInfo) {
        final String packageId = item.getPackageId();
        if (packageId == null || packageId.isEmpty()) return false;

        final int[] fws = item.getFirmwareVersions();
        boolean firmwareSuitable;
        // A missing or empty firmware list matches any firmware; otherwise the list must contain
        // the exact firmware version, e.g. {12, 14} passes on firmware 14 and fails on 13.
        if (fws == null || fws.length <= 0) {
            //always suitable
            firmwareSuitable = true;
        } else {
            firmwareSuitable = false;
            for (int fwV : fws) {
                if (fwV != appManagerLocalInfo.getFirmwareVersion()) continue;
                firmwareSuitable = true;
                break;
            }
        }
        if (!firmwareSuitable) return false;

        // -1 means the package is not installed.
        int localVersion = -1;
        final List<InstalledApplication> installedApplications = localInfo.getInstalledApplications();
        if (installedApplications != null) {
            for (InstalledApplication localApp : installedApplications) {
                if (!localApp.packageName().equals(packageId)) continue;
                localVersion = localApp.versionCode();
                break;
            }
        }
        // A delete entry for a package that is not installed is never suitable.
        if (item.isDeleteFromDevice() && localVersion == -1) return false;
        boolean versionSuitable = true;

        final int[] fromVersions = item.getFromVersions();
        // Without fromVersions, an install entry needs the installed version below the target: not
        // installed (-1) against target 5 passes, while installed 5 against target 5 fails. Delete
        // entries pass this step unchecked.
        if (fromVersions == null || fromVersions.length <= 0) {
            if (!item.isDeleteFromDevice()) {
                versionSuitable = localVersion < item.getVersionCode();
            }
        } else {
            // With fromVersions, the installed version must equal one of them, so a package that
            // is not installed (-1) only matches if the list contains -1.
            versionSuitable = false;
            for (int version : fromVersions) {
                if (localVersion != version) continue;
                versionSuitable = true;
                break;
            }
        }

        if (!versionSuitable) return false;

        return new MacChecker.Builder()
            .loader(macFilterLoader)
            .baseUrl(settings.baseUrl)
            .ethMacFilterFile(item.getEthMacFilterFile())
            .wifiMacFilterFile(item.getWifiMacFilterFile())
            .ethMac(macInfo.getEthMacAddress())
            .wifiMac(macInfo.getWifiMacAddress())
            .logger(message -> ScreenLog.message("AppManagerUpdater", message))
            .build()
            .check();
    }
}
