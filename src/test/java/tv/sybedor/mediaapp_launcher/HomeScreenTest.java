/*
 * Robolectric tests of the home screen: the title goes from Starting to Television after the
 * environment check, together with the clock, the date and the Applications button. Enter on the
 * subtitle starts the media app, and the Applications button opens the list whose first row leads
 * to About. startReady installs the media app and a browser and runs six seconds so the first
 * check has passed.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import kz.telecom.tv_launcher.R;

public class HomeScreenTest extends LauncherTestCase {

    /** Starts the launcher with the media app installed and lets the first env check pass. */
    private MainActivity startReady() {
        // The media app must be installed for the check to pass and for Enter to have something to
        // start.
        BoxHost.installPackage("kz.telecom.tv_stb", 100);
        BoxHost.installPackage("com.example.browser", 5);
        MainActivity activity = startLauncher().get();
        BoxHost.run(6000);
        return activity;
    }

    @Test
    public void titleBecomesReadyAfterTheEnvironmentCheck() {
        BoxHost.installPackage("kz.telecom.tv_stb", 100);
        MainActivity activity = startLauncher().get();
        // One second in, the check has not finished, yet the background already shows an image.
        BoxHost.run(1000);
        assertTrue(screen(activity), screen(activity).contains("TitleText: Starting"));
        ImageView background = activity.findViewById(R.id.BgBottom);
        assertTrue(background.isShown());
        assertNotNull(background.getDrawable());

        BoxHost.run(5000);
        String screen = screen(activity);
        assertTrue(screen, screen.contains("TitleText: Television"));
        assertTrue(screen, screen.contains("SubtitleText: Press OK to watch TV"));
        assertTrue(screen, screen.contains("ApplicationsButton: Applications"));
        // The clock shows hours and minutes as two digits each on separate lines.
        assertTrue(screen, screen.matches("(?s).*Hours: \\d\\d\n.*Minutes: \\d\\d\n.*"));
        // The date is formatted in English as weekday, day and month, for example "Monday, 15
        // January".
        String today = new SimpleDateFormat("EEEE, d MMMM", Locale.ENGLISH).format(new Date());
        assertTrue(screen, screen.contains("Date: " + today));
    }

    @Test
    public void enterOnTheSubtitleStartsTheMediaApp() {
        MainActivity activity = startReady();
        // With the title ready, Enter starts the media app's package.
        BoxHost.press(activity, "ENTER");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("kz.telecom.tv_stb", started.getComponent().getPackageName());
    }

    @Test
    public void applicationsButtonOpensTheListWhoseFirstItemOpensAbout() {
        MainActivity activity = startReady();
        // Down moves focus from the subtitle to the Applications button.
        BoxHost.press(activity, "DPAD_DOWN");
        BoxHost.press(activity, "ENTER");
        String screen = screen(activity);
        assertTrue(screen, screen.contains("ApplicationName: About\nApplicationName: com.example.browser"));

        // The first key shows the selection on the browser, the second moves it up to About.
        BoxHost.press(activity, "DPAD_UP");
        BoxHost.press(activity, "DPAD_UP");
        BoxHost.press(activity, "ENTER");
        screen = screen(activity);
        // The Service title may or may not be marked focused here, so the pattern allows both.
        assertTrue(screen, screen.matches("(?s).*AboutServiceTitle( \\[focused\\])?: Service\n.*"));
        assertTrue(screen, screen.contains("DiagnosticTitle: Diagnostics"));
    }
}
