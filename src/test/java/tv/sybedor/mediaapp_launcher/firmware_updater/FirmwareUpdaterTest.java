/*
 * Drives FirmwareUpdater from a check to a started update, against served update lists. The first
 * test expects the check to stage the listed firmware as update.zip in the files directory, byte
 * for byte, and then expects startUpdate to leave a recovery command naming that file and one
 * reboot into recovery. The second test gives the box four identities in turn and expects each
 * check to end with a different refusal and nothing ready. Both tests go through check, which
 * needs checkUpdate to accept the request and waits until checking has stopped before it reads the
 * result.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;

public class FirmwareUpdaterTest extends LauncherTestCase {

    @Test
    public void firmwareIsLoadedAndHandedToTheRecovery() throws IOException {
        LauncherApp app = (LauncherApp) BoxHost.application();
        FirmwareUpdater updater = app.getFirmwareUpdater();
        assertEquals(Result.READY_TO_UPDATE, check(updater));
        assertTrue(updater.isReadyToUpdate());
        // 20180115 matches the date part of the served update-20180115.zip whose bytes are
        // compared below.
        assertEquals(20180115, updater.getFirmwareVersion());
        File staged = new File(app.getFilesDir(), "update.zip");
        assertArrayEquals(Files.readAllBytes(served("firmware-updates.example", "firmware/ttkbox213L/update-20180115.zip").toPath()),
                Files.readAllBytes(staged.toPath()));

        updater.startUpdate(null);
        // The commands are joined with newlines, so the --update_package argument may sit on any
        // one of them, and its path must equal the staged file's canonical path; on failure the
        // message prints every recorded command.
        assertTrue(BoxHost.recoveryCommands.toString(),
                String.join("\n", BoxHost.recoveryCommands).contains("--update_package=" + staged.getCanonicalPath()));
        // Exactly one reboot must have been requested, and it must carry the recovery-update
        // reason.
        assertEquals(Collections.singletonList(PowerManager.REBOOT_RECOVERY_UPDATE),
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }

    @Test
    public void listEntriesThatDoNotFitTheBoxStopTheCheck() {
        FirmwareUpdater updater = ((LauncherApp) BoxHost.application()).getFirmwareUpdater();
        // The served list's entries for these firmware versions: a MAC filter that denies, an
        // unknown method, a wrong md5, none.
        int[] firmwareVersions = {20170606, 20170607, 20170608, 20170609};
        Result[] results = {Result.HAS_OTHER_MAC, Result.UPDATE_METHOD_NOT_SUPPORTED,
                Result.FIRMWARE_MD5_ERROR, Result.FIRMWARE_NOT_FOUND_IN_LIST};
        for (int i = 0; i < firmwareVersions.length; i++) {
            // The last word of the second argument is the version from the array, so each pass
            // checks as a box running that firmware.
            BoxHost.identity("Lifestream", "ttkbox213L sunchip " + firmwareVersions[i]);
            assertEquals("firmware " + firmwareVersions[i], results[i], check(updater));
            // A refused check must leave isReadyToUpdate false, even though earlier passes used
            // the same updater.
            assertFalse(updater.isReadyToUpdate());
        }
    }

    private static Result check(FirmwareUpdater updater) {
        // A true result means a check was started; the result is read only after isChecking turns
        // false, and blockingFirst waits for the first value that getResult emits.
        assertTrue(updater.checkUpdate());
        runUntil(() -> !updater.isChecking());
        return updater.getResult().blockingFirst();
    }
}
