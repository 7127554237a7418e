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

// Instrumented, so the helper's System.currentTimeMillis() follows the host's clock.
@Config(instrumentedPackages = "tv.sybedor.mediaapp_launcher.ask_update")
public class AskUpdateHelperTest extends LauncherTestCase {

    @Test
    public void asksAgainOnlyOnceItsIntervalHasPassed() {
        AskUpdateHelper helper = new AskUpdateHelper((LauncherApp) BoxHost.application());
        helper.saveGoogleServicesUpdateTime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(AskUpdateHelper.ASK_UPDATE_INTERVAL_MS_RELEASE));
        assertFalse(helper.needUpdateGoogleServices());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(helper.needUpdateGoogleServices());
    }
}
