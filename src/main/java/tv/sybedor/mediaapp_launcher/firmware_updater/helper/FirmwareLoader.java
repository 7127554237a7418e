/*
 * Makes sure a firmware image with the expected MD5 is stored locally, and downloads it only when
 * needed. start reads the expected file name and MD5 from the info file at firmwareInfoPath, which
 * FirmwareUpdatesInspector writes before this runs. It checks them first against the firmware
 * already stored, and failing that against a fresh download through Loader. calculateMD5ofFile
 * supplies the lowercase hex digests for both comparisons, and every outcome is a Result value
 * rather than an exception.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;

public class FirmwareLoader {
    private final Loader loader;
    private final String firmwareUrl;
    private final String firmwareInfoPath;
    private final Firmware firmware;
    private final LogCallback logCallback;

    public FirmwareLoader(@NonNull Loader loader,
                          @NonNull String firmwareUrl,
                          @NonNull String firmwareInfoPath,
                          @NonNull Firmware firmware,
                          @NonNull LogCallback logCallback) {
        this.loader = loader;
        this.firmwareUrl = firmwareUrl;
        this.firmwareInfoPath = firmwareInfoPath;
        this.firmware = firmware;
        this.logCallback = logCallback;
    }

    public Result start() {

        // An invalid or unreadable info file gives NETWORK_ERROR, the same result as a failed
        // download.
        FirmwareInfo serverVersion = FirmwareInfo.createFromFile(firmwareInfoPath);
        if (!serverVersion.isValid()) {
            return Result.NETWORK_ERROR;
        }

        File fileRealFirmware = firmware.getRealFirmware();
        // A stored image whose digest already matches skips the download entirely; a mismatch
        // falls through and the image is fetched again into getFileToSaveFirmware.
        if (fileRealFirmware != null && fileRealFirmware.exists()) {
            String md5OfLocalFirmware = calculateMD5ofFile(fileRealFirmware, logCallback);
            if (md5OfLocalFirmware.equals(serverVersion.firmwareMd5())) {
                return Result.READY_TO_UPDATE;
            }
        }

        File firmwareFile = firmware.getFileToSaveFirmware();
        try {
             // The file name from the info file is appended after a slash, so a base of "base" and
             // a name of "image.bin" give "base/image.bin".
             String firmwareFileUrl = firmwareUrl + "/" + serverVersion.firmwareFile();
             logCallback.onLog("try to load firmware file: " + firmwareFileUrl);
             loader.loadFirmwareFile(firmwareFileUrl, firmwareFile);
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            logCallback.onLog("load firmware file. exception: " + e.toString());
            return Result.NETWORK_ERROR;
        }

        String md5OfDownloadedFirmware = calculateMD5ofFile(firmwareFile, logCallback);
        // An empty digest means the file could not be hashed, so it is never accepted, even if the
        // expected MD5 is also empty.
        if (!md5OfDownloadedFirmware.isEmpty() && md5OfDownloadedFirmware.equals(serverVersion.firmwareMd5())) {
            return Result.READY_TO_UPDATE;
        }

        logCallback.onLog(String.format("Wrong md5, for file: %s, in serverVersionFile: %s", md5OfDownloadedFirmware, serverVersion.firmwareMd5()));
        return Result.FIRMWARE_MD5_ERROR;
    }

    /**
     * Streams the file in 8192-byte chunks into an MD5 digest and renders its 16 bytes as 32
     * lowercase hex characters; a null argument or a read or algorithm failure yields an empty
     * string instead.
     */
    private String calculateMD5ofFile(File file, LogCallback logCallback) {
        if (file == null || logCallback == null) {
            return "";
        }

        String res = "";
        try (FileInputStream fis = new FileInputStream(file)) {

            MessageDigest md = MessageDigest.getInstance("MD5");
            int n;
            byte[] buffer = new byte[8192];
            do {
                n = fis.read(buffer, 0, buffer.length);
                if (n > 0) {
                    md.update(buffer, 0, n);
                }
            } while (n > 0);

            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b: digest) {
                // Formatting a byte with %02x pads it to two digits and maps negative bytes to
                // their unsigned value, so 10 becomes "0a" and -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }

            res = sb.toString();

        } catch (IOException | NoSuchAlgorithmException e) {
            logCallback.onLog("can't calculate md5 of firmware: " + e.toString());
        }

        return res;
    }
}
