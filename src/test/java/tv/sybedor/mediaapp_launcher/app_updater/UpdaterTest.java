/*
 * Tests the launcher and media app updaters through a check helper that starts a check, runs the
 * box until isChecking is false and returns the numeric result. The launcher cases cover a
 * download and its install intent, and reuse of the apk when the version file names a newer
 * version. They also cover a bad signature, an installed version at least as new as the served
 * one, and a missing minimum version file. The media app case follows progress to 100 and then
 * checks again.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;

public class UpdaterTest extends LauncherTestCase {

    @Test
    public void launcherCheckLoadsTheNewVersion() throws IOException {
        LauncherApp app = (LauncherApp) BoxHost.application();
        Updater updater = app.getLauncherUpdater();
        assertEquals(Updater.UPDATE_RESULT_NEW_VERSION, check(updater));

        Intent intent = updater.prepareData();
        // The intent names the file, the served version code 200 and this box's install method.
        assertEquals("ProviderLauncher.apk", intent.getStringExtra(Updater.UPDATER_APK_FILE_NAME));
        assertEquals(200, intent.getIntExtra(Updater.UPDATER_APK_VERSION_CODE, -1));
        assertEquals("PM_INSTALL_WITH_SU", intent.getStringExtra(Updater.UPDATER_INSTALL_METHOD));
        byte[] apk = Files.readAllBytes(served("launcher-updates.example", "launcher/ProviderLauncher-200.apk").toPath());
        assertArrayEquals(apk, Files.readAllBytes(app.getFileStreamPath("ProviderLauncher.apk").toPath()));

        // A newer version that keeps the same apk reuses it, and an earlier partial download stays out.
        Files.write(app.getFileStreamPath("ProviderLauncher.apk.tmp").toPath(), new byte[]{1, 2, 3});
        File versionFile = served("launcher-updates.example", "launcher/ProviderLauncher.apk.version");
        serveSigned(versionFile, new String(Files.readAllBytes(versionFile.toPath()), "UTF-8").replaceFirst("200", "201"));
        assertEquals(Updater.UPDATE_RESULT_NEW_VERSION, check(updater));
        // The version comes from the edited file (201), while the apk bytes are still those of the
        // version-200 download.
        assertEquals(201, updater.currentVersionCode());
        assertArrayEquals(apk, Files.readAllBytes(app.getFileStreamPath("ProviderLauncher.apk").toPath()));
    }

    @Test
    public void mediaAppCheckShowsProgressThenFindsTheSameVersion() {
        Updater updater = ((LauncherApp) BoxHost.application()).getMediaappUpdater();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Subscribed before the check so that every progress value is collected. The list is
        // copy-on-write because values may be added from another thread.
        updater.getProgress().subscribe(progress::add);
        assertEquals(Updater.UPDATE_RESULT_NEW_VERSION, check(updater));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertEquals("3.0.0", updater.currentVersionName());

        // A second check finds that the version just loaded is the current one.
        assertEquals(Updater.UPDATE_RESULT_SAME_VERSION, check(updater));
    }

    @Test
    public void faultsAndTheInstalledVersionStopTheCheck() throws IOException {
        Updater updater = ((LauncherApp) BoxHost.application()).getLauncherUpdater();
        File versionFile = served("launcher-updates.example", "launcher/ProviderLauncher.apk.version");
        // A version file that its signature does not sign.
        serve(versionFile, "201\nProviderLauncher-200.apk\n2.0.1\n");
        assertEquals(Updater.UPDATE_RESULT_SIGNATURE_FAILURE, check(updater));
        // The launcher's own version (1) is served.
        serveSigned(versionFile, "1\nProviderLauncher-200.apk\n1.0\n");
        // Version 1 is the launcher's own, and the result is NEWER_VERSION_INSTALLED, so an equal
        // version counts as already installed.
        assertEquals(Updater.UPDATE_RESULT_NEWER_VERSION_INSTALLED, check(updater));

        File minVersion = served("launcher-updates.example", "launcher/ProviderLauncher_min_supported_version_code.txt");
        serve(minVersion, "");
        // The minimum version file is gone from the server, and that failed request makes the
        // whole check an internet failure.
        assertTrue(minVersion.delete());
        assertEquals(Updater.UPDATE_RESULT_INTERNET_FAILURE, check(updater));
    }

    private static int check(Updater updater) {
        assertTrue(updater.checkUpdate());
        runUntil(() -> !updater.isChecking());
        return updater.result();
    }
}
