/*
 * Robolectric test of the error screens the environment check shows while the box starts: service
 * unavailable, wrong time and network error. It also checks what Enter does on each: restart, open
 * date settings, or open Wi-Fi settings. Served files and the network are changed step by step,
 * and waitFor lets time pass until the expected title appears.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.nio.file.Files;

import org.junit.Test;

public class EnvCheckErrorTest extends LauncherTestCase {

    /** Lets time pass until the screen shows the text, for at most the given time. */
    private static String waitFor(MainActivity activity, String text, long maxMs) {
        // The loop stops as soon as the text shows or the time is used up, in 250 ms steps, so a
        // 7000 ms limit allows 28 runs at most; the assertion then fails if the text never showed.
        for (long passed = 0; passed < maxMs && !screen(activity).contains(text); passed += 250) {
            BoxHost.run(250);
        }
        String screen = screen(activity);
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    /**
     * The error shows after the first check and three silent retries, 5 s apart; from then on each
     * failed check shows its error at once.
     */
    @Test
    public void errorScreensAndWhatEnterDoesOnThem() throws Exception {
        BoxHost.installPackage("kz.telecom.tv_stb", 100);
        // An unparseable timestamp makes the check fail as service unavailable.
        serve(served("updates.example", "timestamp"), "no time here");
        MainActivity activity = startLauncher().get();
        // 23 s covers the first check, the three silent retries 5 s apart, and some margin.
        waitFor(activity, "TitleText: Service unavailable", 23000);
        BoxHost.press(activity, "ENTER");
        // On this screen Enter restarts the check, and the title goes back to Starting.
        assertTrue(screen(activity), screen(activity).contains("TitleText: Starting"));

        // A readable time that does not match the box clock gives the wrong-time error.
        serve(served("updates.example", "timestamp"), "1000000000.000");
        waitFor(activity, "TitleText: Wrong time", 7000);
        BoxHost.press(activity, "ENTER");
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With the network off, the check fails as a network error, and Enter opens Wi-Fi
        // settings.
        BoxHost.network(false);
        waitFor(activity, "TitleText: Network error", 7000);
        BoxHost.press(activity, "ENTER");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With no timestamp served and the network back, the check passes and the ready subtitle
        // shows; restoreServedFiles puts the file back after the test.
        Files.delete(served("updates.example", "timestamp").toPath());
        BoxHost.network(true);
        waitFor(activity, ": Press OK to watch TV", 7000);
    }
}
