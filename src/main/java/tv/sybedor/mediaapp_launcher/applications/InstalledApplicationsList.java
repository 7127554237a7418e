/*
 * Static helpers that query the PackageManager for launchable apps and wrap the results as
 * InstalledApplication objects. listAll builds the app list in one of two ways. app and launch
 * look up or start a single package by name, and filter drops named packages from a list. The
 * private getAppDrawable overloads load an app's icon from that app's own resources at low
 * density, falling back to the standard icon.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class InstalledApplicationsList {

    public static List<InstalledApplication> listAll(Context context, boolean noFilter) {
        List<InstalledApplication> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Matches activities that appear in the launcher, which is what counts as launchable in
        // both branches below.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> toLaunch = pm.queryIntentActivities(i, 0);
        // Take installed packages A, B and C, with two launcher activities in A and one in C. This
        // branch yields A and C once each, with version data. The else branch yields A, A, C, one
        // entry per activity, with activity labels and no version data.
        if (noFilter) {
            boolean launchable;
            List<PackageInfo> allInstalled = pm.getInstalledPackages(0);
            // Scans every launcher activity for each package, so the cost grows with packages
            // times activities.
            for (PackageInfo info: allInstalled) {
                launchable = false;
                for (ResolveInfo resolveInfo : toLaunch) {
                    if (info.packageName.equals(resolveInfo.activityInfo.packageName)) {
                        launchable = true;
                        break;
                    }
                }
                if (launchable) {
                    // Icons are not set here; of these helpers, only app fills in an icon.
                    InstalledApplication inApp = new InstalledApplication();
                    inApp.setPackageName(info.packageName);
                    if (info.applicationInfo != null) {
                        inApp.setLabel(pm.getApplicationLabel(info.applicationInfo).toString());
                    }
                    inApp.setVersionCode(info.versionCode);
                    inApp.setVersionName(info.versionName);
                    list.add(inApp);
                }
            }
        } else {
            for (ResolveInfo resolveInfo : toLaunch) {
                InstalledApplication inApp = new InstalledApplication();
                inApp.setPackageName(resolveInfo.activityInfo.packageName);
                inApp.setLabel(resolveInfo.loadLabel(pm).toString());
                list.add(inApp);
            }
        }
        return list;
    }

    /**
     * Keeps source order and removes every app whose package name equals any of the given names;
     * with no names, the result is a copy of source.
     */
    public static List<InstalledApplication> filter(List<InstalledApplication> source, String... packageNames) {
        List<InstalledApplication> result = new ArrayList<>();
        boolean excluded;
        for (InstalledApplication app: source) {
            excluded = false;
            for (String packageName: packageNames) {
                if (app.packageName().equals(packageName)) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * Returns null when the package is not installed or the lookup throws for any other reason;
     * otherwise the entry also carries the app icon.
     */
    public static InstalledApplication app(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
        InstalledApplication inApp = new InstalledApplication();
        inApp.setPackageName(packageInfo.packageName);
        if (packageInfo.applicationInfo != null) {
            inApp.setLabel(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
            inApp.setIcon(pm.getApplicationIcon(packageInfo.applicationInfo));
        }
        inApp.setVersionCode(packageInfo.versionCode);
        inApp.setVersionName(packageInfo.versionName);
        return inApp;
    }

    /**
     * Looks up one fixed package through app, so the result is null when that package is absent.
     */
    public static InstalledApplication mediaapp(Context context) {
        return app(context, "kz.telecom.tv_stb");
    }

    /**
     * Returns false when the package is not installed or has no launch intent, and true once the
     * activity start has been requested.
     */
    public static boolean launch(Context context, String packageName) {
        InstalledApplication app = app(context, packageName);
        if (app == null) {
            return false;
        }
        Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        context.startActivity(i);
        return true;
    }

    /**
     * On API 15 and above, loads the icon resource from the other package at low density; from
     * Lollipop on, the overload that takes a theme is used, with null passed. If the package or
     * resource cannot be found, or on older APIs, the activity's default icon is used.
     */
    private static Drawable getAppDrawable(Context context, PackageManager pm, ResolveInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                Context otherContext = context.createPackageContext(info.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                final int resId = info.activityInfo.applicationInfo.icon;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return otherContext.getResources().getDrawableForDensity(resId, DisplayMetrics.DENSITY_LOW, null);
                } else {
                    return otherContext.getResources().getDrawableForDensity(resId, DisplayMetrics.DENSITY_LOW);
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                return info.activityInfo.loadIcon(pm);
            }
        } else {
            return info.activityInfo.loadIcon(pm);
        }
    }

    /**
     * Works like the ResolveInfo overload, but reads the icon id from the package's
     * ApplicationInfo and falls back to the application icon.
     */
    private static Drawable getAppDrawable(Context context, PackageManager pm, PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                Context otherContext = context.createPackageContext(info.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                final int resId = info.applicationInfo.icon;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return otherContext.getResources().getDrawableForDensity(resId, DisplayMetrics.DENSITY_LOW, null);
                } else {
                    return otherContext.getResources().getDrawableForDensity(resId, DisplayMetrics.DENSITY_LOW);
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                return pm.getApplicationIcon(info.applicationInfo);
            }
        } else {
            return pm.getApplicationIcon(info.applicationInfo);
        }
    }
}
