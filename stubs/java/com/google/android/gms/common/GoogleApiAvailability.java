// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services). It
// answers from the PackageManager: com.google.android.gms installed and enabled is SUCCESS,
// installed but disabled is SERVICE_DISABLED, absent is SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        int setting;
        try {
            info = pm.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE,
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            setting = pm.getApplicationEnabledSetting(GOOGLE_PLAY_SERVICES_PACKAGE);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        // The default state is the one the package's manifest declares.
        boolean enabled = setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                ? info.enabled : setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // It never answers SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_INVALID, unlike the library,
        // which also checks the installed version and signature.
        return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    }
}
