/*
 * Runs the ADB check against the served list and then reads the system ADB setting, which is
 * turned on for a listed box and off otherwise. The check helper requires the check to be accepted
 * and runs the box until the result is no longer NOT_READY.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;

public class ADBCheckerTest extends LauncherTestCase {

    @Test
    public void listedBoxTurnsAdbOn() {
        LauncherApp app = (LauncherApp) BoxHost.application();
        // ADB is switched off first, so the test can see the check turn it on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertEquals(Result.SUCCESS, check(app.getAdbChecker()));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, -1));
    }

    @Test
    public void unlistedBoxOrOtherMacTurnsAdbOff() {
        LauncherApp app = (LauncherApp) BoxHost.application();
        ContentResolver resolver = app.getContentResolver();
        // 20170609 is not in the served list; 20170606 is, with a MAC filter that denies.
        String[] firmwareVersions = {"20170609", "20170606"};
        // Expected results, in the same order as firmwareVersions.
        Result[] results = {Result.UPDATES_NOT_FOUND_IN_LIST, Result.HAS_OTHER_MAC};
        for (int i = 0; i < firmwareVersions.length; i++) {
            BoxHost.identity("Lifestream", "ttkbox213L sunchip " + firmwareVersions[i]);
            // Set to 1 before each case, so the test can see the check turn it off.
            Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
            assertEquals(results[i], check(app.getAdbChecker()));
            assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, -1));
        }
    }

    private static Result check(ADBChecker checker) {
        assertTrue(checker.checkUpdate());
        runUntil(() -> checker.getResult().blockingFirst() != Result.NOT_READY);
        return checker.getResult().blockingFirst();
    }
}
