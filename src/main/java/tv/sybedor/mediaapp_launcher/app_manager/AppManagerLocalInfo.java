/*
 * Describes the local side of an app manager check. The Builder collects a context, a model and a
 * firmware version, and isValid tells whether the first two are usable. getInstalledApplications
 * asks the PackageManager for the package list on every call, so results are never cached. The
 * model has no getter and is used only in isValid.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

/**
 * What the app manager checks the list against: the box's model and firmware and the packages
 * installed on it.
 */
public class AppManagerLocalInfo {

    private final Context context;
    private final String model;
    private final int firmwareVersion;

    private AppManagerLocalInfo(final Builder builder) {
        this.context = builder.context;
        this.model = builder.model;
        this.firmwareVersion = builder.firmwareVersion;
    }

    /**
     * Valid with a context to ask for the installed packages and a model name.
     */
    public boolean isValid() {
        // An empty model counts as missing just like null; firmwareVersion is not checked, so the
        // 0 of a Builder that never set it still passes.
        return context != null && model != null && !model.isEmpty();
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Every installed package, launchable or not, with its version code; read anew on each call.
     */
    public List<InstalledApplication> getInstalledApplications() {
        final List<InstalledApplication> result = new ArrayList<>();
        // Flag 0 asks for no extra package details; a null context throws a NullPointerException
        // here, so callers should check isValid first.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // Only the package name and version fields are filled; label and icon stay null.
            final InstalledApplication app = new InstalledApplication();
            app.setPackageName(info.packageName);
            app.setVersionCode(info.versionCode);
            app.setVersionName(info.versionName);
            result.add(app);
        }
        return result;
    }

    public final static class Builder {

        private Context context;
        private String model;
        /**
         * Stays 0 when firmwareVersion is never called.
         */
        private int firmwareVersion;

        public Builder context(Context val) {
            this.context = val;
            return this;
        }

        public Builder model(String val) {
            this.model = val;
            return this;
        }

        public Builder firmwareVersion(int val) {
            this.firmwareVersion = val;
            return this;
        }

        public AppManagerLocalInfo build() {
            return new AppManagerLocalInfo(this);
        }
    }
}
