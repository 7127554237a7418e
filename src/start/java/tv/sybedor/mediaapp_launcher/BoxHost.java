/*
 * Static helpers that stand in for a set-top box around Robolectric. They share static state, the
 * two recorded lists and Robolectric's environment, so they serve one launcher run at a time. Call
 * order matters: identity first, then installPackage for packages present at boot, then
 * application. After that, addPackage, removePackage, network and press act on the running
 * launcher. Time moves only through run, which sleeps in real time for background threads and
 * advances the main looper's clock frame by frame, finishing queued uninstalls as it goes.
 */
package tv.sybedor.mediaapp_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.os.RecoverySystem;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The set-top box as Robolectric plays it for the start and the tests: its identity, its installed
 * packages, its recovery, the passing of time and the remote control's keys.
 */
public class BoxHost {
    /**
     * One frame's length. runMainLooper splits each step into slices of this size, so 50 ms
     * becomes 16, 16, 16 and 2.
     */
    private static final long FRAME_MS = 16;
    /** The commands the box's recovery was given, in order. */
    public static final List<String> recoveryCommands = Collections.synchronizedList(new ArrayList<>());
    /** The packages the box removed, in order. */
    public static final List<String> removedPackages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Sets the box's identity; call it before the Application is created (with a lazy application).
     */
    public static void identity(String manufacturer, String display) {
        // One frame each 16 ms of the host's clock, as on a 60 Hz screen, and only as that clock
        // moves.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        // A box driven by a remote control: its windows are not in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ShadowBuild.setManufacturer(manufacturer);
        // Build.DISPLAY is a static field written by reflection, so code that reads it sees the
        // given text.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
    }

    /** Creates the Application and gives it the box's recovery. */
    public static Application application() {
        Application application = RuntimeEnvironment.getApplication();
        // The lists are static and outlive a run, so they are emptied here before the new
        // Application's recovery can record anything.
        recoveryCommands.clear();
        removedPackages.clear();
        // A dynamic proxy answers every call on the recovery interface. When the first argument is
        // a String, it records "methodName: argument". It returns true for boolean methods, 0 for
        // int methods and null for the rest, so every request looks successful.
        IRecoverySystem recovery = (IRecoverySystem) Proxy.newProxyInstance(
                IRecoverySystem.class.getClassLoader(), new Class<?>[]{IRecoverySystem.class},
                (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        recoveryCommands.add(method.getName() + ": " + args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? 0 : null;
                });
        // Registered under the recovery service name, so code that looks up that service gets a
        // RecoverySystem whose calls reach the proxy.
        shadowOf(application).setSystemService(Context.RECOVERY_SERVICE, new RecoverySystem(recovery));
        // The box starts with its wired network up.
        ethernet(application);
        return application;
    }

    /**
     * The box loses or regains its wired network, and announces the change as a box does.
     */
    public static void network(boolean connected) {
        Application application = RuntimeEnvironment.getApplication();
        if (connected) {
            ethernet(application);
        } else {
            // With no active network info, the connectivity manager reports that there is no
            // connection.
            shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // The broadcast lets receivers registered for connectivity changes re-read the state just
        // set.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The box's wired network: Ethernet, connected, with its address, gateway and DNS servers. */
    private static void ethernet(Application application) {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // Connected Ethernet with subtype 0 and marked available; the detailed state and the plain
        // state agree.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("eth0");
        link.addLinkAddress(new LinkAddress(InetAddresses.parseNumericAddress("192.0.2.10"), 24));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddresses.parseNumericAddress("192.0.2.1"), "eth0"));
        link.addDnsServer(InetAddresses.parseNumericAddress("192.0.2.53"));
        link.addDnsServer(InetAddresses.parseNumericAddress("198.51.100.53"));
        // Keyed by the active network just set, so a query for the active network's link
        // properties finds this link.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    }

    /** Installs a launchable package on the box. */
    public static PackageInfo installPackage(String packageName, int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = versionCode;
        // The version name is the code as text, so 42 gives "42". The label is the package name
        // itself.
        packageInfo.versionName = String.valueOf(versionCode);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.enabled = true;
        packageInfo.applicationInfo.nonLocalizedLabel = packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        // The activity name is the package plus ".MainActivity", so "a.b" gives
        // "a.b.MainActivity".
        activity.name = packageName + ".MainActivity";
        activity.applicationInfo = packageInfo.applicationInfo;
        // Exported, so another package, such as the launcher, may start it.
        activity.exported = true;
        // The system's package manager, so that a package installed before the Application is
        // created is already there when LauncherApp starts.
        android.content.pm.PackageManager packageManager =
                ((android.content.Context) ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()).getPackageManager();
        // Installs the package, then its activity, then a MAIN/LAUNCHER filter on that activity,
        // so queries for launchable activities return it.
        shadowOf(packageManager).installPackage(packageInfo);
        shadowOf(packageManager).addOrUpdateActivity(activity);
        shadowOf(packageManager).addIntentFilterForActivity(
                new android.content.ComponentName(packageName, activity.name),
                launcherFilter());
        return packageInfo;
    }

    /** Installs a launchable package while the launcher runs; the box announces it. */
    public static void addPackage(String packageName, int versionCode) {
        installPackage(packageName, versionCode);
        // Announced after the install, so receivers that query the package manager already find
        // the package.
        announce(Intent.ACTION_PACKAGE_ADDED, packageName);
    }

    /** Removes a package while the launcher runs; the box announces it. */
    public static void removePackage(String packageName) {
        // Deleted before it is recorded and announced, so a receiver that queries the package
        // manager sees the package gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
        removedPackages.add(packageName);
        announce(Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    /**
     * Finishes the uninstalls the launcher asked the package manager for, as the box's package
     * manager does; the host only queues them.
     */
    private static void finishUninstalls() {
        // Robolectric's package manager shadow keeps uninstall requests in this static map, keyed
        // by package name. The keys are copied because the loop removes entries, which would break
        // iteration over the live key set.
        Map<String, ?> requests = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "pendingDeleteCallbacks");
        for (String packageName : new ArrayList<>(requests.keySet())) {
            // The request is taken out first, so a later pass does not remove the same package
            // twice.
            requests.remove(packageName);
            removePackage(packageName);
        }
    }

    private static void announce(String action, String packageName) {
        // Builds the Uri "package:<name>", the form that package added and removed broadcasts
        // carry.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.fromParts("package", packageName, null)));
    }

    private static android.content.IntentFilter launcherFilter() {
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** Lets the main looper and the background work run for the given time. */
    public static void run(long millis) {
        // Time passes in whole 50 ms steps. run(120) makes three steps, at 0, 50 and 100, so 150
        // ms pass; run(0) does nothing.
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                // The real sleep gives background threads wall-clock time. The main looper's clock
                // is then advanced by the same 50 ms.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early, leaving the rest of the time unrun.
                Thread.currentThread().interrupt();
                return;
            }
            runMainLooper(50);
        }
    }

    /**
     * Moves the main looper's clock on by the given time, one frame at a time, running what falls
     * due. Frames come only as the clock moves, so endless animations (the clock's colon) run
     * and still end each wait.
     */
    private static void runMainLooper(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long passed = 0; passed < millis; passed += FRAME_MS) {
            // The last slice is shortened so that exactly millis pass, for example the 2 ms left
            // of 50 after three full frames.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(FRAME_MS, millis - passed)));
            // Uninstalls are finished before idle, so their broadcasts are handled within the same
            // slice.
            finishUninstalls();
            // Runs every main-looper message that the clock just set has made due.
            looper.idle();
        }
    }

    /** Presses and releases a remote control key, by its KeyEvent name without KEYCODE_. */
    public static void press(Activity activity, String key) {
        // "DPAD_CENTER" becomes KEYCODE_DPAD_CENTER. A name that KeyEvent does not know yields
        // KEYCODE_UNKNOWN.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        // Sends down then up through the activity, as a remote control does, then allows half a
        // second for the result to settle.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(500);
    }

    /** The texts on screen, one "id: text" line each. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starts at the decor view, so lines come in depth-first order of the view tree.
        addTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view without an id gets an empty name, which gives lines like ": text". A focused
            // view's line reads "name [focused]: text".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            texts.add(id + (view.isFocused() ? " [focused]" : "") + ": "
                    + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addTexts(group.getChildAt(i), texts);
            }
        }
    }
}
