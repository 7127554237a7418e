/*
 * Stages, installs and clears a firmware package in three calls that share no state but the
 * context. Each call rebuilds the same two paths under the app's files folder through onPreLoad,
 * so onPreUpdate, onUpdate and onPostUpdate always agree on the files. The order is onPreUpdate
 * after a verified download, then onUpdate, then onPostUpdate once the update has been applied.
 * The shown subclasses only pass the context through.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

/**
 * Installs a firmware through Android's recovery. The download goes to "update.zip.part" in the
 * files folder; once verified it is renamed to "update.zip", and onUpdate reboots into recovery
 * with that file. The subclasses are the update methods the firmware list names.
 */
public abstract class BoxUpdater {
    private static final String TAG = "BoxUpdater";
    private static final String FIRMWARE_FILE = "update.zip";
    private static final String DOWNLOAD_SUFFIX = ".part";

    protected final Context mContext;

    protected BoxUpdater(Context context) {
        mContext = context;
    }

    /**
     * Names the files of the firmware in filesDir; nothing is created or downloaded.
     */
    public Firmware onPreLoad(File filesDir) {
        // The same folder always yields the same pair: a folder F gives F/update.zip.part and
        // F/update.zip, so callers may ask for it as often as they like.
        return new Firmware(new File(filesDir, FIRMWARE_FILE + DOWNLOAD_SUFFIX),
                new File(filesDir, FIRMWARE_FILE));
    }

    /**
     * Stages a verified download as the file to install, readable by the recovery.
     */
    public void onPreUpdate() {
        Firmware firmware = onPreLoad(mContext.getFilesDir());
        File download = firmware.getFileToSaveFirmware();
        File realFirmware = firmware.getRealFirmware();
        // Without a fresh download nothing is renamed, and an update.zip staged earlier stays in
        // place.
        if (download.exists()) {
            // The old staged file is removed first, so the rename does not depend on being allowed
            // to replace an existing file.
            realFirmware.delete();
            if (!download.renameTo(realFirmware)) {
                ScreenLog.message(TAG, "can't stage firmware: " + firmware);
            }
        }
        // ownerOnly false makes the file readable by every user, not only by the app. This runs
        // even when nothing was renamed.
        realFirmware.setReadable(true, false);
    }

    /**
     * Reboots into recovery to install the staged file. Returns only when that fails.
     */
    public void onUpdate() {
        File realFirmware = onPreLoad(mContext.getFilesDir()).getRealFirmware();
        try {
            // On success the box reboots and this call does not come back. Failures of the
            // recovery service arrive as the caught exceptions and are only logged.
            RecoverySystem.installPackage(mContext, realFirmware);
        } catch (IOException | SecurityException e) {
            ScreenLog.message(TAG, "can't install firmware: " + e);
        }
    }

    /**
     * Removes the files an applied update left behind.
     */
    public void onPostUpdate() {
        // Uses the same two paths that onPreUpdate and onUpdate used.
        onPreLoad(mContext.getFilesDir()).deleteAll();
    }
}
