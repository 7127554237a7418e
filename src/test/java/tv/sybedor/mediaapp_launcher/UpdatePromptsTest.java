/*
 * Drives the launcher through its update prompts by firing a named task's alarm and then polling
 * the rendered screen text. readyLauncher puts media app version 100 on the box and waits for the
 * ready text. fireAlarm fires the scheduled alarm whose intent carries the task name. waitFor,
 * waitForNo and waitForInstall advance the box in 50 ms steps for at most 10 s. The helpers are
 * static and package-visible, so other tests in the package call them with their own test case.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kz.telecom.tv_launcher.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Update prompts, installs, the media app's first install and the firmware update on the default
 * box (pm install with su, both the box's stand-ins); each check runs when its task's alarm fires.
 */
public class UpdatePromptsTest extends LauncherTestCase {

    @Test
    public void delayPromptClosesOnBackAndIsNotAskedAgainWithinItsInterval() {
        // A prompt that isn't forced offers Later and Update, with Update focused.
        MainActivity activity = readyLauncher();
        fireAlarm("LAUNCHER_TASK");
        String prompt = waitFor(activity, "AskUpdateTitle: Launcher update");
        assertTrue(prompt, prompt.contains("AskUpdate2Delay: Later"));
        assertTrue(prompt, prompt.contains("AskUpdate2Update [focused]: Update"));

        // The first BACK only moves focus to Later.
        BoxHost.press(activity, "BACK");
        assertTrue(screen(activity).contains("AskUpdate2Delay [focused]: Later"));
        // The second BACK closes the prompt.
        BoxHost.press(activity, "BACK");
        waitForNo(activity, "AskUpdate");

        fireAlarm("LAUNCHER_TASK");
        // A fixed run, since within the ask interval the same task must show no prompt at all.
        BoxHost.run(1500);
        String screen = screen(activity);
        assertFalse(screen, screen.contains("AskUpdate"));
    }

    @Test
    public void forcedPromptIgnoresBackAndEndsWithItsInstall() throws IOException {
        // Serving a minimum supported version of 200 makes the update forced: the button ids carry
        // 1 instead of 2, and there is no Later button.
        serve(served("launcher-updates.example", "launcher/ProviderLauncher_min_supported_version_code.txt"), "200\n");
        MainActivity activity = readyLauncher();
        fireAlarm("LAUNCHER_TASK");
        waitFor(activity, "AskUpdate1Update [focused]: Update");
        // BACK is ignored, and focus stays on Update.
        BoxHost.press(activity, "BACK");
        String screen = screen(activity);
        assertTrue(screen, screen.contains("AskUpdate1Update [focused]: Update"));
        assertFalse(screen, screen.contains("Later"));

        BoxHost.press(activity, "ENTER");
        waitForInstall(activity);
        waitForNo(activity, "AskUpdate");
        assertTrue(screen(activity).contains(": Press OK to watch TV"));
    }

    @Test
    public void damagedDownloadEndsInInstallationFailed() throws IOException {
        MainActivity activity = readyLauncher();
        fireAlarm("LAUNCHER_TASK");
        waitFor(activity, "AskUpdate2Update [focused]: Update");
        // Emptying every downloaded apk between download and install makes the install report
        // failure.
        for (File file : activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".apk"))) {
            Files.write(file.toPath(), new byte[0]);
        }
        BoxHost.press(activity, "ENTER");
        waitFor(activity, "SilentInstallText: Installation failed");
        waitForNo(activity, "AskUpdate");
    }

    @Test
    public void appManagerUpdateInstallsAndResetsItsState() {
        MainActivity activity = readyLauncher();
        fireAlarm("APP_MANAGER_TASK");
        waitForInstall(activity);
        // A new check is refused until resetUpdateState has run.
        fireAlarm("APP_MANAGER_TASK");
        // The install screen appears again, which shows the updater's state was reset after the
        // first install.
        waitFor(activity, "SilentInstallText");
    }

    @Test
    public void packageChangeDuringTheInstallLeavesTheInstallScreenOnTop() {
        MainActivity activity = readyLauncher();
        fireAlarm("MEDIAAPP_TASK");
        waitFor(activity, "AskUpdateTitle: TV app update");
        BoxHost.press(activity, "ENTER");
        waitFor(activity, "SilentInstallText");

        // Replacing the media app during the install and broadcasting PACKAGE_REPLACED must not
        // close the install screen early. It is still shown 200 ms later and closes on its own.
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 300);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + MediaAppPackage.PACKAGE)));
        BoxHost.run(200);
        assertTrue(screen(activity).contains("SilentInstallText"));
        waitForNo(activity, "SilentInstallText");
        waitForNo(activity, "AskUpdate");
    }

    @Test
    public void mediaAppFirstInstall() {
        // Without the media app on the box, the launcher first downloads it, showing progress from
        // 0% to 100%, and then asks to install.
        MainActivity activity = startLauncher().get();
        waitFor(activity, "TitleText: 0%");
        String screen = waitFor(activity, ": Press OK to install the TV app");
        assertTrue(screen, screen.contains("TitleText: 100%"));

        BoxHost.press(activity, "ENTER");
        waitForInstall(activity);
        // The test adds version 300 after the install screen is gone, and only then does the ready
        // text appear.
        BoxHost.addPackage(MediaAppPackage.PACKAGE, 300);
        waitFor(activity, ": Press OK to watch TV");
    }

    @Test
    public void firmwareUpdateFromThePromptReachesTheRecovery() throws IOException {
        File list = served("firmware-updates.example", "firmware/firmware_updates_2.json");
        // Rewrites the first match of the listed build in the served firmware list and signs the
        // list again, so the firmware check finds an update for this box.
        serveSigned(list, new String(Files.readAllBytes(list.toPath()), "UTF-8")
                .replaceFirst("ttkbox213L-20170605-hack", "box213"));
        MainActivity activity = readyLauncher();
        fireAlarm("FIRMWARE_TASK");
        waitFor(activity, "AskUpdateTitle: Firmware update");
        BoxHost.press(activity, "ENTER");
        // Accepting must write exactly one recovery command, and that command points at the
        // downloaded update.zip.
        assertEquals(1, BoxHost.recoveryCommands.stream()
                .filter(command -> command.contains("--update_package=") && command.contains("/update.zip"))
                .count());
    }

    /** Starts the launcher on a box with the media app 100 and waits for the ready Title. */
    static MainActivity readyLauncher(LauncherTestCase test) {
        // Version 100 is on the box before start, so the launcher reaches the ready text instead
        // of the first-install screen.
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        MainActivity activity = test.startLauncher().get();
        waitFor(activity, ": Press OK to watch TV");
        return activity;
    }

    private MainActivity readyLauncher() {
        return readyLauncher(this);
    }

    /** Fires the alarm the scheduler set for the named task. */
    static void fireAlarm(String taskName) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The alarm's PendingIntent keeps the intent it was made with, and its task_name extra
            // identifies the task; the first match is fired.
            if (taskName.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("task_name"))) {
                shadowOf(alarmManager).fireAlarm(alarm);
                return;
            }
        }
        // Reached only when no scheduled alarm carries the name.
        fail("no alarm for " + taskName);
    }

    /** Lets the box run until the screen shows the text; the screen then. */
    static String waitFor(Activity activity, String text) {
        return waitUntil(activity, text, true);
    }

    /** Lets the box run through an install on the installing screen, which must not fail. */
    static void waitForInstall(Activity activity) {
        waitFor(activity, "SilentInstallText: .");
        // Then runs in 50 ms steps until the install view is gone from the hierarchy. It fails
        // after 10 s, or as soon as the screen reports a failed install.
        for (int waited = 0; activity.findViewById(R.id.SilentInstallText) != null; waited += 50) {
            String screen = screen(activity);
            assertFalse(screen, waited > 10000 || screen.contains("Installation failed"));
            BoxHost.run(50);
        }
    }

    static String waitForNo(Activity activity, String text) {
        return waitUntil(activity, text, false);
    }

    /**
     * Checks before each step, so a screen already in the wanted state returns at once without
     * running the box. After 200 steps of 50 ms it fails and includes the whole screen in the
     * message.
     */
    private static String waitUntil(Activity activity, String text, boolean shown) {
        for (int waited = 0; waited < 10000; waited += 50) {
            String screen = screen(activity);
            if (screen.contains(text) == shown) {
                return screen;
            }
            BoxHost.run(50);
        }
        fail((shown ? "not shown: " : "still shown: ") + text + "\n" + screen(activity));
        // Never reached, since fail throws; the return is there only so the method compiles.
        return null;
    }
}
