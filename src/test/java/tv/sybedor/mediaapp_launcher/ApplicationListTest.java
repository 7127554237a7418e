/*
 * Robolectric tests of the application list the launcher opens on the ALL_APPLICATIONS command:
 * its order with About first, the icons, starting an app with Enter, the signed filter that
 * reorders the list and uninstalls blacklisted packages, and apps installed or removed while the
 * launcher runs. Names are read from the screen's ApplicationName entries in display order, and
 * uninstalled packages from BoxHost.removedPackages. openList is shared with AboutTest, which
 * reaches About through this list.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.telecom.tv_launcher.R;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.applications.IconSwitcher;
import tv.sybedor.mediaapp_launcher.common.Command;

public class ApplicationListTest extends LauncherTestCase {

    @Test
    public void listShowsAboutThenTheAppsWithIconsAndEnterStartsTheSelectedOne() {
        // The media app is installed but is not listed; the list is About followed by the other
        // apps.
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        BoxHost.installPackage("com.example.browser", 5);
        BoxHost.installPackage("com.example.other", 3);
        MainActivity activity = startLauncher().get();

        openList(activity);
        assertEquals(Arrays.asList("About", "com.example.browser", "com.example.other"), names(activity));
        ListView list = activity.findViewById(R.id.AllApplicationsList);
        // Every visible row's IconSwitcher must have a drawable in its first child.
        for (int i = 0; i < list.getChildCount(); i++) {
            IconSwitcher icon = list.getChildAt(i).findViewById(R.id.ApplicationIcon);
            assertNotNull(names(activity).get(i), ((ImageView) icon.getChildAt(0)).getDrawable());
        }

        // The first key only makes the selection appear on the first app, the browser, so Enter
        // starts that app and the list closes.
        BoxHost.press(activity, "DPAD_DOWN");
        BoxHost.press(activity, "ENTER");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.browser", started.getComponent().getPackageName());
        assertTrue(names(activity).isEmpty());
    }

    @Test
    public void signedFilterOrdersTheListAndUninstallsBlackListedApps() throws IOException {
        // The white list puts com.example.other first, show_other keeps the unlisted browser after
        // it, and the black list names one installed package and one that is installed later.
        serveSigned(served("launcher-updates.example", "launcher/app_filter.json"),
                "{\"white_list\": [\"com.example.other\"],"
                        + " \"black_list\": [\"com.example.blocked\", \"com.example.late\"], \"show_other\": true}");
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        BoxHost.installPackage("com.example.browser", 5);
        BoxHost.installPackage("com.example.other", 3);
        BoxHost.installPackage("com.example.blocked", 2);
        MainActivity activity = startLauncher().get();
        // The 1.5 s run lets the launcher fetch and check the filter before the list is opened.
        BoxHost.run(1500);

        openList(activity);
        assertEquals(Arrays.asList("About", "com.example.other", "com.example.browser"), names(activity));
        // The accepted signature is saved next to the filter in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "app_filter.json.sig").exists());
        assertEquals(Arrays.asList("com.example.blocked"), uninstalled());

        // A package that arrives later is uninstalled by the filter already loaded, with no new
        // fetch.
        BoxHost.addPackage("com.example.late", 1);
        BoxHost.run(300);
        assertEquals(Arrays.asList("com.example.blocked", "com.example.late"), uninstalled());
    }

    @Test
    public void filterWithABadSignatureChangesNothing() throws IOException {
        // The file is changed without being signed again, so its signature no longer matches and
        // the launcher must ignore the black list.
        serve(served("launcher-updates.example", "launcher/app_filter.json"),
                "{\"white_list\": [], \"black_list\": [\"com.example.browser\"], \"show_other\": false}");
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        BoxHost.installPackage("com.example.browser", 5);
        try {
            MainActivity activity = startLauncher().get();
            BoxHost.run(1500);

            openList(activity);
            assertEquals(Arrays.asList("About", "com.example.browser"), names(activity));
            assertTrue(uninstalled().isEmpty());
        } finally {
            // Ends the filter's retries, 30 s apart, so that they don't run into later tests.
            Schedulers.shutdown();
            // Starts RxJava's schedulers again so that later tests in this process can use them.
            Schedulers.start();
        }
    }

    @Test
    public void appsInstalledOrRemovedWhileTheLauncherRunsComeAndGo() {
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        BoxHost.installPackage("com.example.browser", 5);
        MainActivity activity = startLauncher().get();
        openList(activity);
        assertEquals(Arrays.asList("About", "com.example.browser"), names(activity));
        // Back closes the list, and the installs below happen while it is closed.
        BoxHost.press(activity, "BACK");
        assertTrue(names(activity).isEmpty());

        BoxHost.addPackage("com.example.game", 4);
        BoxHost.removePackage("com.example.browser");
        BoxHost.run(300);
        openList(activity);
        assertEquals(Arrays.asList("About", "com.example.game"), names(activity));
        ListView list = activity.findViewById(R.id.AllApplicationsList);
        // The new app's row must load its icon like the apps that were installed at start.
        IconSwitcher icon = list.getChildAt(1).findViewById(R.id.ApplicationIcon);
        assertNotNull(((ImageView) icon.getChildAt(0)).getDrawable());
    }

    @Test
    public void confirmKeyBeforeARowIsSelectedKeepsTheListOpen() {
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        BoxHost.installPackage("com.example.browser", 5);
        MainActivity activity = startLauncher().get();
        openList(activity);

        // A confirm key pressed before any row shows the selection does nothing, so the list stays
        // open.
        BoxHost.press(activity, "BUTTON_A");
        assertEquals(Arrays.asList("About", "com.example.browser"), names(activity));
    }

    @Test
    public void appRemovedWhileTheListIsOpenStillScrollsIntoView() {
        BoxHost.installPackage(MediaAppPackage.PACKAGE, 100);
        // With About and nine apps, the last app is below the visible rows when the list opens.
        for (int i = 1; i <= 9; i++) {
            BoxHost.installPackage("com.example.app" + i, i);
        }
        MainActivity activity = startLauncher().get();
        openList(activity);
        assertFalse(names(activity).toString(), names(activity).contains("com.example.app9"));

        // The open list keeps its rows after the removal, so ten Downs still scroll the removed
        // app's row into view.
        BoxHost.removePackage("com.example.app9");
        BoxHost.run(300);
        for (int i = 0; i < 10; i++) {
            BoxHost.press(activity, "DPAD_DOWN");
        }
        assertTrue(names(activity).toString(), names(activity).contains("com.example.app9"));
    }

    /** Opens the application list as the Title's Applications button does. */
    static void openList(MainActivity activity) {
        // The first run lets the launcher settle before the command; the second lets the list
        // draw.
        BoxHost.run(300);
        ((LauncherApp) activity.getApplication()).getRouter().putCommand(Command.ALL_APPLICATIONS);
        BoxHost.run(300);
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (String text : BoxHost.texts(activity)) {
            if (text.startsWith("ApplicationName: ")) {
                names.add(text.substring("ApplicationName: ".length()));
            }
        }
        return names;
    }

    /** The packages the box removed. */
    private List<String> uninstalled() {
        // A copy is sorted into natural order so that the checks do not depend on the order of
        // removal.
        List<String> removed = new ArrayList<>(BoxHost.removedPackages);
        removed.sort(null);
        return removed;
    }
}
