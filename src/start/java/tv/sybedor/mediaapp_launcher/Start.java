package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's start in its host, Robolectric: a box of the given identity starts LauncherApp and the
 * HOME activity as the manifest declares them, then takes the given keys. After each step it prints
 * the texts on screen and writes a PNG screenshot.
 *
 * Options (-D): box.manufacturer, box.display, box.packages ("package:versionCode,..." installed on the
 * box), keys (KeyEvent names without KEYCODE_, "wait:ms", "home"), shots (the screenshots' folder).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        BoxHost.identity(System.getProperty("box.manufacturer", "Lifestream"),
                System.getProperty("box.display", "ttkbox213L sunchip 20170605"));
        File shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();

        Application application = BoxHost.application();
        for (String item : System.getProperty("box.packages", "").split(",")) {
            if (!item.trim().isEmpty()) {
                String[] parts = item.trim().split(":");
                BoxHost.installPackage(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            }
        }

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = application.getPackageManager().resolveActivity(home, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, home).setup();
        Activity activity = controller.get();

        int step = 0;
        BoxHost.run(1000);
        show(activity, shots, step++, "start");
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.startsWith("wait:")) {
                BoxHost.run(Long.parseLong(key.substring(5)));
            } else if (key.equals("home")) {
                controller.newIntent(new Intent(home));
                BoxHost.run(500);
            } else {
                BoxHost.press(activity, key);
            }
            show(activity, shots, step++, key.replace(':', '_'));
        }
        controller.pause().stop().destroy();
    }

    private static void show(Activity activity, File shots, int step, String name) throws Exception {
        System.out.println("== step " + step + ": " + name);
        for (String text : BoxHost.texts(activity)) {
            System.out.println("   " + text);
        }
        View root = activity.getWindow().getDecorView();
        // The host's window never draws, so the drawing time stays 0 and view animations (and the
        // views they keep on screen after removal) would be drawn as at their start.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        File file = new File(shots, String.format("%02d_%s.png", step, name));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }
}
