/*
 * Checks the nine periodic tasks through the requests that the servers append to an access log.
 * The log's byte length, taken as a mark before an action, lets missingChecks read only the
 * requests made after that action. The test runs every check once from About. It then fires all
 * nine alarms and expects each task to set its next alarm at least an hour later. Finally it fires
 * them offline, where no file is requested but every alarm is still set again.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The nine tasks MainActivity registers, seen through the files their checks ask the stand-in
 * servers for (the servers' access log).
 */
public class ScheduledTasksTest extends LauncherTestCase {
    private static final File ACCESS_LOG = new File("stubs/run/access.log");
    /**
     * The order matters for the offline assertion, which compares the whole missing string built
     * in this order.
     */
    private static final String[] CHECKED_FILES = {
            "/launcher/ProviderLauncher.apk.version", "/stb-app/Provider_stb.apk.version",
            "/firmware/firmware_updates_2.json", "/launcher/backgrounds/backgrounds.properties",
            "/launcher/speed_tests.json", "/launcher/app_filter.json", "/firmware/google_services.json",
            "/launcher/app_manager.json", "/firmware/adb_check.json"};

    @Test
    public void aboutRunsEveryCheckOnceAndAlarmsRunThemAgainAfterEachPeriod() throws IOException {
        // Nothing for the app manager to install, so About stays on top.
        serveSigned(served("launcher-updates.example", "launcher/app_manager.json"), "[]");
        MainActivity activity = UpdatePromptsTest.readyLauncher(this);
        long mark = ACCESS_LOG.length();
        // This key sequence is expected to make About run every check once after the mark taken
        // just before.
        for (String key : new String[]{"DPAD_DOWN", "ENTER", "DPAD_UP", "ENTER"}) {
            BoxHost.press(activity, key);
        }
        waitForAllChecks(mark);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A copy of the nine alarms, so the loop fires exactly these even while the tasks set
        // their next ones.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms());
        assertEquals(9, alarms.size());
        mark = ACCESS_LOG.length();
        // Taken before firing, so the bound is against the earliest moment. For example, with
        // firedAt at 5,000 ms every new trigger must be at or after 3,605,000 ms.
        long firedAt = SystemClock.elapsedRealtime();
        alarms.forEach(shadowOf(alarmManager)::fireAlarm);
        waitForAllChecks(mark);
        // Each task set its next alarm, at least the shortest period (60 minutes) ahead.
        assertEquals(9, shadowOf(alarmManager).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            assertTrue(alarm.triggerAtTime >= firedAt + 60 * 60 * 1000);
        }

        BoxHost.network(false);
        mark = ACCESS_LOG.length();
        new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms()).forEach(shadowOf(alarmManager)::fireAlarm);
        // A fixed one-second run rather than a wait, since the expected outcome is that nothing
        // arrives.
        BoxHost.run(1000);
        // Every file is missing, so the expected text is each CHECKED_FILES entry preceded by a
        // space, which is the format missingChecks builds.
        assertEquals(" " + String.join(" ", CHECKED_FILES), missingChecks(mark));
        // Offline, no check runs, but each task still sets its next alarm.
        assertEquals(9, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    /**
     * Polls in 100 ms steps for up to 10 s of box time, and fails with the list of files still not
     * requested.
     */
    private static void waitForAllChecks(long mark) throws IOException {
        for (int waited = 0; !missingChecks(mark).isEmpty(); waited += 100) {
            if (waited >= 10000) {
                fail("not asked for:" + missingChecks(mark));
            }
            BoxHost.run(100);
        }
    }

    /** The checked files not asked for since the mark, each after a space. */
    private static String missingChecks(long mark) throws IOException {
        String requests;
        try (RandomAccessFile log = new RandomAccessFile(ACCESS_LOG, "r")) {
            log.seek(mark);
            // Only the bytes appended after the mark, so requests from earlier steps can't satisfy
            // a later wait.
            byte[] bytes = new byte[(int) (log.length() - mark)];
            log.readFully(bytes);
            requests = new String(bytes, "UTF-8");
        }
        String missing = "";
        for (String file : CHECKED_FILES) {
            // A file counts as checked once any logged request contains GET followed by its path.
            if (!requests.contains("GET " + file)) {
                // Each missing path gets a leading space, so when nothing is missing the result is
                // the empty string that ends waitForAllChecks.
                missing += " " + file;
            }
        }
        return missing;
    }
}
