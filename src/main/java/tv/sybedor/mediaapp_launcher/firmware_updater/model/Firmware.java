/*
 * Pairs the two File objects of one firmware, the download target and the file installed from, and
 * can remove both. The object holds only paths; nothing exists on disk until other code writes it.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.File;

/**
 * The files of one firmware: the file a download goes to and the file the update is installed
 * from once the download is verified and staged.
 */
public class Firmware {

    private final File fileToSaveFirmware;
    private final File realFirmware;

    public Firmware(File fileToSaveFirmware, File realFirmware) {
        this.fileToSaveFirmware = fileToSaveFirmware;
        this.realFirmware = realFirmware;
    }

    public File getFileToSaveFirmware() {
        return fileToSaveFirmware;
    }

    public File getRealFirmware() {
        return realFirmware;
    }

    /**
     * Deletes both files; missing ones are skipped.
     */
    public void deleteAll() {
        // Each file is checked and deleted on its own, so a missing download file does not stop
        // the real firmware file from being removed.
        if (fileToSaveFirmware.exists())
            fileToSaveFirmware.delete();
        if (realFirmware.exists())
            realFirmware.delete();
    }

    @Override
    public String toString() {
        return "Firmware{" +
                "fileToSaveFirmware=" + fileToSaveFirmware +
                ", realFirmware=" + realFirmware +
                '}';
    }
}
