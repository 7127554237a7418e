/*
 * Tests when AskUpdateHelper asks again about a services update by moving the shadow system clock.
 * The Config instruments the helper's package so that its time reads follow that clock.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;

// Instrumented, so the helper's System.currentTimeMillis() follows the host's clock.
@Config(instrumentedPackages = "tv.sybedor.mediaapp_launcher.ask_update")
public class AskUpdateHelperTest extends LauncherTestCase {

    @Test
    public void asksAgainOnlyOnceItsIntervalHasPassed() {
        AskUpdateHelper helper = new AskUpdateHelper((LauncherApp) BoxHost.application());
        helper.saveGoogleServicesUpdateTime();
        // Exactly one interval after saving is not yet enough, but one more millisecond is.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AskUpdateHelper.ASK_UPDATE_INTERVAL_MS_RELEASE));
        assertFalse(helper.needUpdateGoogleServices());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(helper.needUpdateGoogleServices());
    }

    @Test
    public void servicesThatAlreadyHaveTheUpdateAreNotAskedFor() {
        // Installed below the listed update, so the helper still asks once the interval has
        // passed.
        BoxHost.installPackage("com.google.android.gms", 11000000);
        LauncherApp app = (LauncherApp) BoxHost.application();
        GSUpdater updater = app.getGoogleServiceUpdater();
        assertTrue(updater.checkUpdate());
        // Waits until the updater reports it is ready to update before the helper compares
        // versions.
        runUntil(updater::isReadyToUpdateBlocking);
        AskUpdateHelper helper = new AskUpdateHelper(app);
        ShadowSystemClock.advanceBy(Duration.ofMillis(AskUpdateHelper.ASK_UPDATE_INTERVAL_MS_RELEASE + 1));
        assertTrue(helper.needUpdateGoogleServices());
        // The listed update (12000000) is installed.
        BoxHost.installPackage("com.google.android.gms", 12000000);
        // Once the installed version reaches the listed one, no prompt is needed even though the
        // interval has passed.
        assertFalse(helper.needUpdateGoogleServices());
    }
}
