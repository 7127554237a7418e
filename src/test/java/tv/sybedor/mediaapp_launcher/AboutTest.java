/*
 * Robolectric tests of the About screen, which is opened through the application list: its
 * Service, Updating and Diagnostic tabs, leaving it with Back or Home, the update commands its
 * buttons send through the Router, the diagnostic rows filled from the box, its network and the
 * media app user provider, and the custom views those tabs use. Each test starts the launcher
 * through LauncherTestCase, drives it with BoxHost key presses and timed runs, and reads the
 * screen as the ordered list of view texts that BoxHost.texts gives. fireTask runs a scheduled
 * task at once instead of waiting for its alarm, and BackgroundTest calls it too.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.observers.TestObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kz.telecom.tv_launcher.R;
import kz.telecom.tv_stb.MediaAppUserProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.ProviderContract;
import tv.sybedor.mediaapp_launcher.about.ui.customview.CustomVersionTextView;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DiagnosticItemView;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DiagnosticItemView2;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;

public class AboutTest extends LauncherTestCase {

    @Before
    public void installApps() {
        // Version 100 is what the Updating tab shows as the current application version and what
        // the Diagnostic tab lists as TV app version.
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        // The app manager's app, so that no install of it covers About.
        BoxHost.installPackage("com.example.tvhelper", 3);
    }

    @After
    public void logOut() {
        // The diagnostic test sets these for the user provider; clearing them keeps its user out
        // of later tests.
        System.clearProperty("mediaapp.login");
        System.clearProperty("mediaapp.operator");
    }

    @Test
    public void aboutOpensOnServiceOrOnUpdatingSwitchesTabsAndLeavesWithBackOrHome() {
        ActivityController<MainActivity> controller = startLauncher();
        MainActivity activity = controller.get();
        openAbout(activity);
        assertTrue(screen(activity), screen(activity).contains("AboutServiceTitle [focused]: Service"));
        assertTrue(screen(activity).contains("AboutCopyright: © 2017–" + Calendar.getInstance().get(Calendar.YEAR)));
        // Each pair is a key and the tab title that must be focused after it: Right goes Service,
        // Updating, Diagnostic and wraps back to Service, and Left from Service wraps to
        // Diagnostic.
        for (String[] step : new String[][]{{"DPAD_RIGHT", "UpdatingTitle"}, {"DPAD_RIGHT", "DiagnosticTitle"},
                {"DPAD_RIGHT", "AboutServiceTitle"}, {"DPAD_LEFT", "DiagnosticTitle"}}) {
            BoxHost.press(activity, step[0]);
            assertTrue(step[1], screen(activity).contains(step[1] + " [focused]"));
        }
        // Back closes About; the 500 ms run lets the screen change finish before checking that no
        // tab title is left.
        BoxHost.press(activity, "BACK");
        BoxHost.run(500);
        assertFalse(screen(activity).contains("DiagnosticTitle"));

        // The checks About started have found a newer media app.
        BoxHost.run(1000);
        // Once an update has been found, About opens on the Updating tab with the media app's
        // Update button focused instead of on Service.
        openAbout(activity);
        assertTrue(screen(activity), screen(activity).contains("UpdateApplication [focused]: Update"));
        // A new HOME intent, as the Home key sends, also leaves About.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        BoxHost.run(1000);
        assertFalse(screen(activity).contains("UpdatingTitle"));
    }

    @Test
    public void updatingTabShowsTheVersionsAndItsButtonsSendTheUpdates() throws IOException {
        // The served firmware list has one name replaced and is signed again so the launcher still
        // accepts it; the arguments are evaluated before the call, so the old text is read before
        // serveSigned overwrites the file.
        serveSigned(served("firmware-updates.example", "firmware/firmware_updates_2.json"), new String(
                Files.readAllBytes(served("firmware-updates.example", "firmware/firmware_updates_2.json").toPath()),
                "UTF-8").replace("ttkbox213L-20170605-hack", "box213"));
        MainActivity activity = startLauncher().get();
        // The three update checks run in turn and get 1.5 s to fetch their lists before About
        // opens.
        fireTask("MEDIAAPP_TASK");
        fireTask("LAUNCHER_TASK");
        fireTask("FIRMWARE_TASK");
        BoxHost.run(1500);

        openAbout(activity);
        assertTrue(screen(activity).contains("CurrentApplicationVersion: 100\nUpdateApplication [focused]: Update"));
        assertTrue(screen(activity).contains("CurrentLauncherVersion: 1.0"));
        assertTrue(screen(activity).contains("CurrentFirmwareVersion: 05/06/2017"));
        assertEquals("New version: 3.0.0", available(activity, R.id.AvailableApplicationVersion));
        assertEquals("New version: 2.0.0", available(activity, R.id.AvailableLauncherVersion));
        assertEquals("New version: 15/01/2018", available(activity, R.id.AvailableFirmwareVersion));

        // Attaching a list makes every command the buttons put land in sent instead of reaching
        // the activity.
        Router router = ((LauncherApp) activity.getApplication()).getRouter();
        List<Command> sent = new ArrayList<>();
        router.attach(sent::add);
        // Center presses the focused Update button and Right moves to the next one, so the five
        // keys press the application, launcher and firmware buttons in that order.
        for (String key : new String[]{"DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER"}) {
            BoxHost.press(activity, key);
        }
        assertEquals(Arrays.asList(Command.UPDATE_MEDIAAPP, Command.UPDATE_LAUNCHER, Command.UPDATE_FIRMWARE), sent);
        // With the activity attached again, key presses reach the screen, and Up moves focus from
        // the buttons to the tab row.
        router.attach(activity);
        BoxHost.press(activity, "DPAD_UP");
        assertTrue(screen(activity).contains("UpdatingTitle [focused]"));
    }

    @Test
    public void diagnosticTabShowsTheBoxItsNetworkAndTheMediaAppUser() {
        // These properties give the user the provider answers with; the provider is registered
        // under the authority from ProviderContract.
        System.setProperty("mediaapp.login", "user42");
        System.setProperty("mediaapp.operator", "Example");
        Robolectric.setupContentProvider(MediaAppUserProvider.class, ProviderContract.CONTENT_AUTHORITY);
        MainActivity activity = startLauncher().get();
        openAbout(activity);
        // From Service, Left wraps to the Diagnostic tab, and the one-second run lets its rows
        // load.
        BoxHost.press(activity, "DPAD_LEFT");
        BoxHost.run(1000);

        // Title and expected value for each row; the tab shows the time zone, login and operator
        // upper-cased, whatever case they were given in.
        String[][] rows = {{"Box model", "TTKBOX213L"}, {"Android version", Build.VERSION.RELEASE},
                {"Time zone", TimeZone.getDefault().getID().toUpperCase()}, {"TV app version", "100"},
                {"Connection type", "ETHERNET"}, {"IP address", "192.0.2.10"}, {"Gateway", "192.0.2.1"},
                {"DNS 1", "192.0.2.53"}, {"DNS 2", "198.51.100.53"}, {"Login", "USER42"}, {"Operator", "EXAMPLE"}};
        for (String[] row : rows) {
            assertEquals(row[0], row[1], value(activity, row[0]));
        }
        // The clock row is read twice, 1.1 s apart, so it must have changed in between.
        String time = value(activity, "Current time");
        BoxHost.run(1100);
        assertNotEquals(time, value(activity, "Current time"));

        // Without a user the provider answers no row, and the user's rows are hidden.
        System.clearProperty("mediaapp.login");
        // Moving to Service and back makes the tab load its rows again, now with the login
        // property cleared.
        BoxHost.press(activity, "DPAD_RIGHT");
        BoxHost.press(activity, "DPAD_LEFT");
        assertEquals(null, value(activity, "Login"));
        assertEquals(null, value(activity, "Operator"));
    }

    @Test
    public void speedTestsTaskLoadsTheTestsThatTheDiagnosticTabRuns() throws IOException {
        // The speed test list is served with port 80 replaced by port 1 for that host, so the test
        // using that address cannot connect, which gives the E02 row below.
        File tests = served("launcher-updates.example", "launcher/speed_tests.json");
        serve(tests, new String(Files.readAllBytes(tests.toPath()), "UTF-8")
                .replace("launcher-updates.example:80", "launcher-updates.example:1"));
        MainActivity activity = startLauncher().get();
        fireTask("SPEED_TESTS");
        BoxHost.run(1000);
        // The task must have saved the list in the app's files directory before the tab is opened.
        assertTrue(new File(activity.getFilesDir(), "speed_tests.json").exists());

        openAbout(activity);
        BoxHost.press(activity, "DPAD_LEFT");
        BoxHost.run(2000);
        assertEquals("OK", value(activity, "DNS"));
        assertEquals("OK", value(activity, "Download"));
        assertEquals("E02 No connection to the server", value(activity, "Connection"));
        // The groups are sorted by id, so "connect" takes the first row.
        TextView connection = activity.findViewById(R.id.DiagnosticDnsSpeed).findViewById(R.id.DiagnosticItemValue);
        // The span that covers the value's first character must carry the diagnostic error colour.
        ForegroundColorSpan[] colors = ((Spanned) connection.getText()).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(activity.getColor(R.color.diagnostic_error), colors[0].getForegroundColor());
    }

    @Test
    public void measuringAllGroupsCompletes() {
        // test() subscribes at once, and runUntil gives the measurement up to ten seconds to end
        // before the test checks that it completed without error.
        TestObserver<Boolean> measuring = ((LauncherApp) BoxHost.application()).getSpeedTestController()
                .measureAll().test();
        runUntil(measuring::isTerminated);
        measuring.assertComplete();
    }

    @Test
    public void versionTextTakesItsFontAndDrawsWithoutText() {
        LauncherApp app = (LauncherApp) BoxHost.application();
        CustomVersionTextView version = new CustomVersionTextView(app);
        version.setFont(FontsProvider.FontType.BASE_THIN);
        // textPaint is private and is read by reflection to check that setFont gave it the
        // typeface FontsProvider returns for BASE_THIN.
        Paint paint = ReflectionHelpers.getField(version, "textPaint");
        assertEquals(app.getFontsProvider().getFont(FontsProvider.FontType.BASE_THIN), paint.getTypeface());

        // A view with null text must still measure, lay out and draw; the test passes if none of
        // these throws.
        version.setText(null);
        version.measure(0, 0);
        version.layout(0, 0, 100, 40);
        version.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void diagnosticRowsMadeInCodeShowTheirValues() {
        // Rows built in code, not inflated, still find their value TextView and show the value
        // upper-cased.
        DiagnosticItemView row = new DiagnosticItemView(BoxHost.application());
        row.setTitle("DNS");
        row.setValue("ok");
        assertEquals("OK", ((TextView) row.findViewById(R.id.DiagnosticItemValue)).getText().toString());
        DiagnosticItemView2 row2 = new DiagnosticItemView2(BoxHost.application());
        row2.setValue("ok");
        // Giving the second row type a progress bar leaves the value it already shows in place.
        row2.setProgressBar(new View(BoxHost.application()));
        assertEquals("OK", ((TextView) row2.findViewById(R.id.DiagnosticItemValue)).getText().toString());
    }

    @Test
    public void diagnosticRowFadesItsValueOutForTheBar() {
        LayoutInflater inflater = LayoutInflater.from(BoxHost.application());
        // The row comes from the inflated diagnostic layout, so it is built from XML the way the
        // tab builds it.
        DiagnosticItemView row = (DiagnosticItemView) inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic,
                null).findViewById(R.id.DiagnosticDnsSpeed);
        View bar = new View(BoxHost.application());
        row.setValue("ok");
        row.setProgressBar(bar);
        // After 500 ms the fade has finished: the value is fully transparent and the bar fully
        // opaque.
        row.showProgressBar();
        BoxHost.run(500);
        assertEquals(0f, row.findViewById(R.id.DiagnosticItemValue).getAlpha(), 0f);
        assertEquals(1f, bar.getAlpha(), 0f);
    }

    /** Opens About from the first item of the application list. */
    private static void openAbout(MainActivity activity) {
        // The first key press only makes the selection appear, so Down and then Up puts it on the
        // first row, About, before Enter opens it.
        ApplicationListTest.openList(activity);
        BoxHost.press(activity, "DPAD_DOWN");
        BoxHost.press(activity, "DPAD_UP");
        BoxHost.press(activity, "ENTER");
    }

    /** Runs a scheduled task now, as its alarm does. */
    static void fireTask(String name) {
        // Looks for the pending alarm whose saved intent carries the name as its task_name extra
        // and fires it through the Robolectric shadow; only the first match fires, and a name with
        // no alarm fails the test.
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (name.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("task_name"))) {
                shadowOf(alarmManager).fireAlarm(alarm);
                return;
            }
        }
        fail("no alarm for " + name);
    }

    /** The available version as the Updating tab draws it. */
    private static String available(MainActivity activity, int id) {
        // Reads the view's private text field by reflection, because the value is taken from that
        // field rather than through a TextView getter.
        return ReflectionHelpers.getField(activity.findViewById(id), "text");
    }

    /** The value the Diagnostic tab shows beside a title; null when the row is hidden. */
    private static String value(MainActivity activity, String title) {
        // In texts, a title entry is followed by its value entry. For example,
        // "DiagnosticItemTitle: DNS" followed by "DiagnosticItemValue: OK" gives OK. A missing
        // title gives null, and a title with no value entry right after it gives an empty string.
        List<String> texts = BoxHost.texts(activity);
        int row = texts.indexOf("DiagnosticItemTitle: " + title);
        if (row < 0) {
            return null;
        }
        String value = row + 1 < texts.size() ? texts.get(row + 1) : "";
        return value.startsWith("DiagnosticItemValue: ") ? value.substring("DiagnosticItemValue: ".length()) : "";
    }
}
