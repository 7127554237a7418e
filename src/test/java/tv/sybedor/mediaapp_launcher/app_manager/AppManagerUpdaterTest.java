/*
 * Follows one app manager update from check to reset. The served list's install entry is
 * downloaded as version 3, and its delete entry uninstalls a package the test put on the box.
 * prepareData then gives the install intent, whose named file must match the served apk byte for
 * byte. Further checks are refused until resetUpdateState.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;

public class AppManagerUpdaterTest extends LauncherTestCase {

    @Test
    public void installEntryIsLoadedAndDeleteEntryIsUninstalled() throws IOException {
        // Put on the box first, so the delete entry has something to remove.
        BoxHost.installPackage("com.example.unwanted", 1);
        LauncherApp app = (LauncherApp) BoxHost.application();
        AppManagerUpdater updater = app.getAppManagerUpdater();
        assertEquals(Result.READY_TO_UPDATE, check(updater));
        assertEquals(3, updater.getLastUpdateInfo().getVersionCode());
        // The uninstall shows after a further 100 ms run, both in the removed list and in the
        // package manager.
        BoxHost.run(100);
        assertEquals("[com.example.unwanted]", BoxHost.removedPackages.toString());
        assertTrue(app.getPackageManager().getInstalledPackages(0).stream()
                .noneMatch(info -> info.packageName.equals("com.example.unwanted")));

        Intent intent = updater.prepareData();
        assertEquals("PM_INSTALL_WITH_SU", intent.getStringExtra("tv.sybedor.mediaapp_launcher.install_method"));
        File apk = new File(app.getFilesDir(), intent.getStringExtra("tv.sybedor.mediaapp_launcher.apk_file_name"));
        assertArrayEquals(Files.readAllBytes(served("launcher-updates.example", "launcher/apps/com.example.tvhelper-3.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // Busy until the install is done with.
        assertFalse(updater.checkUpdate());
        updater.resetUpdateState();
        // After the reset, the same list gives READY_TO_UPDATE again.
        assertEquals(Result.READY_TO_UPDATE, check(updater));
    }

    private static Result check(AppManagerUpdater updater) {
        assertTrue(updater.checkUpdate());
        runUntil(() -> updater.getResult().blockingFirst() != Result.NOT_READY);
        return updater.getResult().blockingFirst();
    }
}
