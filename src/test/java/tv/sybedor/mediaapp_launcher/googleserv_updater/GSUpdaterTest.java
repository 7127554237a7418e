/*
 * Drives GSUpdater against a served list of Google services apks. With com.google.android.gms
 * installed at 11000000, a check must find an update, and prepareData must return an Intent that
 * names the install method and an apk file in the files directory holding the served
 * gms-12000000.apk bytes. For a box whose identity the list doesn't cover, the same check ends
 * with UPDATES_NOT_FOUND_IN_LIST. The helper check waits until the result leaves NOT_READY, so it
 * takes NOT_READY to be the value shown before a check finishes.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;

public class GSUpdaterTest extends LauncherTestCase {

    @Test
    public void olderServicesGetTheListedApk() throws IOException {
        // The installed version, 11000000, is below the 12000000 in the served apk's name.
        BoxHost.installPackage("com.google.android.gms", 11000000);
        LauncherApp app = (LauncherApp) BoxHost.application();
        GSUpdater updater = app.getGoogleServiceUpdater();
        assertEquals(Result.READY_TO_UPDATE, check(updater));

        Intent intent = updater.prepareData();
        assertEquals("PM_INSTALL_WITH_SU", intent.getStringExtra("tv.sybedor.mediaapp_launcher.install_method"));
        // The extra holds a bare file name, resolved here against the files directory.
        File apk = new File(app.getFilesDir(), intent.getStringExtra("tv.sybedor.mediaapp_launcher.apk_file_name"));
        assertArrayEquals(Files.readAllBytes(served("fw-updates.example", "firmware/google_services/gms-12000000.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void unlistedBoxFindsNoUpdate() {
        BoxHost.identity("Lifestream", "ttkbox213L sunchip 20170609");
        BoxHost.installPackage("com.google.android.gms", 11000000);
        assertEquals(Result.UPDATES_NOT_FOUND_IN_LIST,
                check(((LauncherApp) BoxHost.application()).getGoogleServiceUpdater()));
    }

    private static Result check(GSUpdater updater) {
        assertTrue(updater.checkUpdate());
        // This updater is polled on its result value rather than on a checking flag.
        runUntil(() -> updater.getResult().blockingFirst() != Result.NOT_READY);
        return updater.getResult().blockingFirst();
    }
}
