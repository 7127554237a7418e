/*
 * Fetches the update list as JSON text from firmwareUpdatesUrl and hands it to
 * FirmwareUpdatesParser. A failed fetch becomes an empty list, which FirmwareUpdatesInspector
 * reports as FIRMWARE_NOT_FOUND_IN_LIST.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUpdatesLoader {
    private final Loader loader;
    private final String firmwareUpdatesUrl;

    public FirmwareUpdatesLoader(@NonNull Loader loader,
                                 @NonNull String firmwareUpdatesUrl) {
        this.loader = loader;
        this.firmwareUpdatesUrl = firmwareUpdatesUrl;
    }

    public List<FirmwareUpdateItem> downloadFirmwaresData() {
        String jsonString;
        try {
            jsonString = loader.loadFirmwareUpdatesFile(firmwareUpdatesUrl);
        } catch (IOException | IllegalArgumentException e) {
            // To callers, this empty list looks the same as a server list that really has no
            // entries.
            return new ArrayList<>();
        }
        return FirmwareUpdatesParser.createFromJson(jsonString);
    }
}
