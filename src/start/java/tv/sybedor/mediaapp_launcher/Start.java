package tv.sybedor.mediaapp_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's start in its host, Robolectric: a box of the given identity starts LauncherApp and the
 * HOME activity as the manifest declares them, then takes the given keys. After each step it prints
 * the texts on screen and writes a PNG screenshot.
 *
 * Options (-D): box.manufacturer, box.display, box.packages ("package:versionCode,..." installed on the
 * box), keys (key names of KeyEvent without KEYCODE_, "wait:ms", "home"), shots (the screenshots' folder).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi-television")
public class Start {

    @Test
    public void start() throws Exception {
        ShadowBuild.setManufacturer(System.getProperty("box.manufacturer", "Lifestream"));
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY",
                System.getProperty("box.display", "ttkbox213L sunchip 20170605"));
        File shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();

        android.content.Context context = RuntimeEnvironment.getApplication();
        for (String item : System.getProperty("box.packages", "").split(",")) {
            if (!item.trim().isEmpty()) {
                String[] parts = item.trim().split(":");
                installPackage(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            }
        }

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, home).setup();
        Activity activity = controller.get();

        int step = 0;
        run(1000);
        show(activity, shots, step++, "start");
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.startsWith("wait:")) {
                run(Long.parseLong(key.substring(5)));
            } else if (key.equals("home")) {
                controller.newIntent(new Intent(home));
                run(500);
            } else {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                run(500);
            }
            show(activity, shots, step++, key.replace(':', '_'));
        }
        controller.pause().stop().destroy();
    }

    private static void installPackage(String packageName, int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = versionCode;
        packageInfo.versionName = String.valueOf(versionCode);
        packageInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new android.content.pm.ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".MainActivity";
        resolveInfo.activityInfo.applicationInfo = packageInfo.applicationInfo;
        resolveInfo.nonLocalizedLabel = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, resolveInfo);
    }

    /** Lets the main looper and the background work run for the given time. */
    private static void run(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void show(Activity activity, File shots, int step, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== step " + step + ": " + name);
        printTexts(root);
        File file = new File(shots, String.format("%02d_%s.png", step, name));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("   " + id + (view.isFocused() ? " [focused]" : "") + ": "
                    + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
