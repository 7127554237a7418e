/*
 * Decides from the downloaded update list whether the stored firmware info still describes the
 * update meant for this device. check picks the first item equal to expectedItem whose from and to
 * versions differ and copies its target fields into a FirmwareInfo. It then compares that
 * FirmwareInfo with the info file at firmwareInfoPath. When that file is invalid or differs, it is
 * overwritten with the new info and DOWNLOAD_AGAIN is returned, and FirmwareLoader later reads the
 * same file.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.support.annotation.NonNull;

import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUpdatesInspector {

    private final List<FirmwareUpdateItem> list;
    private final FirmwareUpdateItem expectedItem;
    private final String firmwareInfoPath;

    public FirmwareUpdatesInspector(@NonNull List<FirmwareUpdateItem> list,
                                    @NonNull FirmwareUpdateItem expectedItem,
                                    @NonNull String firmwareInfoPath) {
        this.list = list;
        this.expectedItem = expectedItem;
        this.firmwareInfoPath = firmwareInfoPath;
    }

    public Result check() {
        if (list.isEmpty()) {
            return Result.FIRMWARE_NOT_FOUND_IN_LIST;
        }

        FirmwareInfo serverVersion = null;
        for (FirmwareUpdateItem i: list) {
            if (i.equals(expectedItem)) {
                // Matching items whose from and to versions are the same are passed over, and the
                // search continues with the next item.
                if (i.getFromFirmwareVersion() != i.getToFirmwareVersion()) {
                    serverVersion = new FirmwareInfo();
                    serverVersion.setFirmwareVersion(i.getToFirmwareVersion());
                    serverVersion.setFirmwareFile(i.getFirmwareFilePath());
                    serverVersion.setFirmwareMd5(i.getFirmwareFileMd5());
                    serverVersion.setMethod(i.getUpdateMethod());
                    serverVersion.setForced(i.isForced());
                    serverVersion.setEthMacFilterFile(i.getEthMacFilterFile());
                    serverVersion.setWifiMacFilterFile(i.getWifiMacFilterFile());
                    break;
                }
            }
        }

        if (serverVersion == null) {
            return Result.FIRMWARE_NOT_FOUND_IN_LIST;
        }

        // Validity is checked before anything is written, so an incomplete list entry never
        // replaces the info file.
        if (!serverVersion.isValid()) {
            return Result.FIRMWARE_INFO_NOT_VALID;
        }

        FirmwareInfo currentVersion = FirmwareInfo.createFromFile(firmwareInfoPath);
        if (!currentVersion.isValid()) {
            serverVersion.saveToFile(firmwareInfoPath);
            return Result.DOWNLOAD_AGAIN;
        }


        // Only an unchanged info file leads to TRY_DOWNLOAD_FIRMWARE, and in that case the file is
        // not rewritten.
        if (serverVersion.equals(currentVersion)) {
            return Result.TRY_DOWNLOAD_FIRMWARE;
        }

        serverVersion.saveToFile(firmwareInfoPath);
        return Result.DOWNLOAD_AGAIN;
    }
}
