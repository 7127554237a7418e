/*
 * Picks the first update in the list that suits this device. A suitable item has the same model
 * and a newer Services version, and it must list the device's firmware and current Services
 * versions when it carries those arrays. The chosen update is then compared with the one saved in
 * google_service_update_info.json under settings.rootFolder. If no file can be read, the update is
 * saved and TRY_DOWNLOAD_APK is returned. If it equals the saved one, TRY_DOWNLOAD_APK is returned
 * without rewriting. Otherwise the file is overwritten and DOWNLOAD_AGAIN is returned. check must
 * run before getSuitableItem has a result.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;

/**
 * Класс инспектора проверяет, что для данного текущей версии Google Services Framework найдётся
 * подходящий заданным критериям объект обновления.
 */
public class GSUpdateInspector {

    private final GSLocalInfo googleServiceInfo;
    private final List<GSUpdateItem> itemList;

    private final GSUpdaterSettings settings;
    /**
     * Set by check and read through getSuitableItem.
     */
    private GSUpdateItem suitableItem;

    public GSUpdateInspector(@NonNull GSLocalInfo googleServiceInfo, @NonNull List<GSUpdateItem> itemList, GSUpdaterSettings settings) {
        this.googleServiceInfo = googleServiceInfo;
        this.itemList = itemList;

        this.settings = settings;
    }

    /**
     * Проверяет наличие доступного и применимого обновления для GoogleService Framework.
     * @return результат проверки
     */
    public Result check() {
        if (!googleServiceInfo.isValid()) {
            return Result.UNKNOWN_ERROR;
        }

        if (itemList.isEmpty()) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        // Cleared before the search so a miss cannot return an item from an earlier call. The two
        // early returns above happen before this line and leave the earlier value in place.
        suitableItem = null;
        // List order decides the result, and the first suitable item wins.
        for (GSUpdateItem item : itemList) {
            if (isSuitableItem(item, googleServiceInfo)) {
                suitableItem = item;
                break;
            }
        }

        if (suitableItem == null) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        GSUpdateInfo updateInfo = new GSUpdateInfo.Builder()
                .newServicesVersion(suitableItem.getNewServicesVersion())
                .pathToNewServices(suitableItem.getPathToNewServices())
                .md5(suitableItem.getMd5())
                .forced(suitableItem.isForced())
                .build();
        String pathToUpdateInfo = new File(settings.rootFolder, "google_service_update_info.json").getPath();
        GSUpdateInfo savedUpdateInfo = GSUpdateInfo.createFromFile(pathToUpdateInfo);

        // null means the file could not be opened or read, for example on the first run, so the
        // new info is saved.
        if (savedUpdateInfo == null) {
            updateInfo.saveToFile(pathToUpdateInfo);
            return Result.TRY_DOWNLOAD_APK;
        }

        // For example, a saved file with version 10 and a chosen item with version 11 are not
        // equal, so the file is rewritten and DOWNLOAD_AGAIN is returned.
        if (updateInfo.equals(savedUpdateInfo))
            return Result.TRY_DOWNLOAD_APK;
        else {
            updateInfo.saveToFile(pathToUpdateInfo);
            return Result.DOWNLOAD_AGAIN;
        }
    }

    /**
     * null until check finds a suitable item.
     */
    public GSUpdateItem getSuitableItem() {
        return suitableItem;
    }

    /**
     * The checks run in order: model, newer version, firmware list, then the list of Services
     * versions the update applies from. The first failed check rejects the item.
     */
    private boolean isSuitableItem(@NonNull GSUpdateItem item, @NonNull GSLocalInfo googleServiceInfo) {
        String model = item.getModel();
        if (model == null || model.isEmpty())
            return false;

        if (!model.equals(googleServiceInfo.getModel()))
            return false;

        // For example, an installed version of 20 rejects an item offering 20 but passes one
        // offering 21.
        if (googleServiceInfo.getGoogleServiceVersion() >= item.getNewServicesVersion())
            return false;

        // Проверка версии прошивки устройства
        boolean firmwareVerMatches = true;
        // A null array accepts any firmware, while an empty array accepts none.
        if (item.getFirmwareVersions() != null) {
            int[] firmwareVers = item.getFirmwareVersions();
            firmwareVerMatches = false;

            for (int i = 0; i < firmwareVers.length; i++) {
                if (firmwareVers[i] == googleServiceInfo.getFirmwareVersion()) {
                    firmwareVerMatches = true;
                    break;
                }
            }
        }
        if (!firmwareVerMatches)
            return false;

        // Проверка версии Google Services Framework, у которой обновление применимо
        boolean googleServiceVerMatches = true;
        // Same rule as the firmware list, applied to the currently installed Services version.
        if (item.getFromVersions() != null) {
            int[] fromVers = item.getFromVersions();
            googleServiceVerMatches = false;

            for (int i = 0; i < fromVers.length; i++) {
                if (fromVers[i] == googleServiceInfo.getGoogleServiceVersion()) {
                    googleServiceVerMatches = true;
                    break;
                }
            }
        }

        return googleServiceVerMatches;
    }
}
