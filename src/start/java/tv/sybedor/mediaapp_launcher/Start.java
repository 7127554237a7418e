/*
 * Single JUnit test driven by system properties. It sets up the box through BoxHost in the order
 * that class needs, resolves and starts the HOME activity, and lets one second pass. It then runs
 * the keys one by one, each followed by show. show prints only what is new since the previous step
 * and writes a screenshot for it. shownAdbEnabled and the recorded lists, which are cleared as
 * they are printed, keep each step's output to its own news.
 */
package tv.sybedor.mediaapp_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import kz.telecom.tv_stb.MediaAppUserProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.ProviderContract;

/**
 * The launcher's start in its host, Robolectric: a box of the given identity starts LauncherApp and the
 * HOME activity as the manifest declares them, then takes the given keys. After each step it prints
 * the texts on screen, the activities it started and what the box did, and writes a PNG screenshot.
 *
 * Options (-D): box.manufacturer, box.display, box.packages ("package:versionCode,..." installed on the
 * box), keys (KeyEvent names without KEYCODE_, "wait:ms", "home", "install:package:versionCode",
 * "remove:package", "network:off" and "network:on" while the launcher runs), shots (the screenshots'
 * folder), mediaapp.login and mediaapp.operator (the user the media app's provider answers).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    /**
     * The ADB setting printed last. It is kept so the value is printed only when it changes.
     */
    private static String shownAdbEnabled;

    @Test
    public void start() throws Exception {
        // These defaults apply when the properties are absent.
        BoxHost.identity(System.getProperty("box.manufacturer", "Lifestream"),
                System.getProperty("box.display", "ttkbox213L sunchip 20170605"));
        File shots = new File(System.getProperty("shots", "target/shots"));
        // Creates the folder and its parents. The folder is not emptied, so shots from an earlier,
        // longer run stay.
        shots.mkdirs();

        // "a.b:42, c.d" installs a.b at version 42 and c.d at version 1. An empty property splits
        // into one empty item, which is skipped.
        for (String item : System.getProperty("box.packages", "").split(",")) {
            if (!item.trim().isEmpty()) {
                String[] parts = item.trim().split(":");
                BoxHost.installPackage(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
                if (parts[0].equals(MediaAppPackage.PACKAGE)) {
                    // When the media app is on the box, its user provider is registered under the
                    // contract's authority, so queries for the user reach it.
                    Robolectric.setupContentProvider(MediaAppUserProvider.class, ProviderContract.CONTENT_AUTHORITY);
                }
            }
        }
        // The Application is created only now, after the identity and the boot packages, as the
        // lazy application allows.
        Application application = BoxHost.application();

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The HOME activity is looked up rather than named, so the run follows what the manifest
        // declares.
        ResolveInfo info = application.getPackageManager().resolveActivity(home, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, home).setup();
        Activity activity = controller.get();

        int step = 0;
        // One second for the start to settle before the first snapshot.
        BoxHost.run(1000);
        show(activity, shots, step++, "start");
        // Keys are split on runs of whitespace. An empty or blank property gives one empty key,
        // which is skipped below.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.startsWith("wait:")) {
                // "wait:1500" runs 1500 ms with no other action.
                BoxHost.run(Long.parseLong(key.substring(5)));
            } else if (key.startsWith("install:")) {
                // "install:a.b:7" splits into install, a.b and 7. Without the third part, version
                // 1 is used.
                String[] parts = key.split(":");
                BoxHost.addPackage(parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
                BoxHost.run(500);
            } else if (key.startsWith("remove:")) {
                // Everything after "remove:" is the package name.
                BoxHost.removePackage(key.substring(7));
                BoxHost.run(500);
            } else if (key.startsWith("network:")) {
                // Only "network:on" reconnects. "network:off", or any other suffix, disconnects.
                BoxHost.network(key.equals("network:on"));
                BoxHost.run(500);
            } else if (key.equals("home")) {
                // Delivers HOME again to the running activity, as pressing the home key would.
                controller.newIntent(new Intent(home));
                BoxHost.run(500);
            } else {
                BoxHost.press(activity, key);
            }
            // Colons become underscores in the file name, so "wait:500" at step 3 gives
            // 03_wait_500.png.
            show(activity, shots, step++, key.replace(':', '_'));
        }
        // Ends the activity's lifecycle, so its pause, stop and destroy code also runs.
        controller.pause().stop().destroy();
    }

    /** Prints and forgets the items the box has added to the list since the last step. */
    private static void printAll(String prefix, List<String> items) {
        // A synchronized list must be locked by hand while it is iterated, because background work
        // may add entries meanwhile. Printing and clearing under one lock loses no entry.
        synchronized (items) {
            for (String item : items) {
                System.out.println("   " + prefix + item.replace('\n', ' '));
            }
            items.clear();
        }
    }

    private static void show(Activity activity, File shots, int step, String name) throws Exception {
        System.out.println("== step " + step + ": " + name);
        for (String text : BoxHost.texts(activity)) {
            System.out.println("   " + text);
        }
        // Drains the shadow's queue of started intents, so each intent is printed once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("   started: " + started);
        }
        // What the box did: its recovery's commands, its ADB setting and the packages it removed.
        printAll("recovery: ", BoxHost.recoveryCommands);
        String adbEnabled = Settings.Global.getString(activity.getContentResolver(), Settings.Global.ADB_ENABLED);
        // A null setting is never printed, and the same value is printed only once.
        if (adbEnabled != null && !adbEnabled.equals(shownAdbEnabled)) {
            System.out.println("   adb_enabled: " + adbEnabled);
            shownAdbEnabled = adbEnabled;
        }
        printAll("removed: ", BoxHost.removedPackages);
        View root = activity.getWindow().getDecorView();
        // The step number is padded to two digits so files sort in step order, for example
        // 00_start.png.
        File file = new File(shots, String.format("%02d_%s.png", step, name));
        // Bitmap.createBitmap rejects a width or height of 0, so a view that has not been laid out
        // still gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // The host draws no frames, so views are drawn at the host's time: animations (and views
        // removed while fading out) show as they stand now.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        // Drawn as the box's screen draws it, through the hardware renderer.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        // Runs the main looper so the copy, whose callback goes to that handler, finishes before
        // the bitmap is written.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }
}
