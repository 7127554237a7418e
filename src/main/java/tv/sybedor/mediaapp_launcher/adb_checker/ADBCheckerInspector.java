/*
 * Picks, from parsed version-file entries, the first whose model equals the device model and whose
 * firmware list contains the device firmware version. check performs the scan and stores the
 * match, and getSuitableItem returns it afterwards, so check has to be called first.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Select item for current Firmware and Model
 */
public class ADBCheckerInspector {

    private final List<ADBCheckItem> itemList;
    private final ADBCheckerSettings settings;
    private final String model;
    private final int firmwareVersion;

    /**
     * Null before check runs, and reset to null by a check that finds no match.
     */
    private ADBCheckItem suitableItem;

    public ADBCheckerInspector(@NonNull List<ADBCheckItem> itemList,
                               ADBCheckerSettings settings, String model, int firmwareVersion) {
        this.itemList = itemList;
        this.settings = settings;
        this.model = model;
        this.firmwareVersion = firmwareVersion;
    }

    public Result check() {
        if (this.itemList.isEmpty()) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        ADBCheckItem suitableItem = null;

        // When several entries match, list order decides and the first one wins.
        for (final ADBCheckItem item: this.itemList) {
            if (this.isSuitableItem(item)) {
                suitableItem = item;
                break;
            }
        }

        this.suitableItem = suitableItem;
        if (this.suitableItem == null) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        return Result.SUCCESS;
    }

    public ADBCheckItem getSuitableItem() {
        return this.suitableItem;
    }

    private boolean isSuitableItem(ADBCheckItem item) {

        /* Check Model */
        final String modelName = item.getModel();
        if (modelName == null || modelName.isEmpty()) {
            return false;
        }

        // Exact, case-sensitive comparison with the model string given to the constructor.
        if (!modelName.equals(this.model)) {
            return false;
        }

        /* Check firmware */
        {
            boolean isExistFirmware = false;
            final int[] firmwareVersions = item.getFirmwareVersions();
            // A null list accepts every firmware and an empty array accepts none; e.g. device
            // firmware 105 matches [100, 105], fails [100], and matches an entry without
            // "firmware_versions".
            if (firmwareVersions != null) {
                for (final int fw: firmwareVersions) {
                    if (this.firmwareVersion == fw) {
                        isExistFirmware = true;
                        break;
                    }
                }
            } else {
                isExistFirmware = true;
            }

            if (!isExistFirmware) {
                return false;
            }
        }

        return true;
    }
}
