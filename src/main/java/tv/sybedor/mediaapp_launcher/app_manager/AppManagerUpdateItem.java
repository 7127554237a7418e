/*
 * Holds one parsed entry of the app manager's version file as an immutable value set through the
 * nested Builder. It carries what the updater works from: the package id, the versions the entry
 * applies from, the firmware versions it is limited to, a version code, the APK path and its md5,
 * the two MAC filter file names, and the removal flag. Nothing is validated, so unset strings stay
 * null, versionCode stays 0 and deleteFromDevice stays false. Both arrays are stored and returned
 * by reference, so changes to their elements are seen by everyone holding them.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

/**
 * One entry of the app manager's version file: a package to install or update from pathToApk, or
 * to remove from the device. Null version lists mean the key was absent.
 */
public class AppManagerUpdateItem {

    private final int[] fromVersions;
    private final int[] firmwareVersions;
    private final String packageId;
    private final String pathToApk;
    /**
     * The version code the Builder was given; 0 when it was never set.
     */
    private final int versionCode;
    private final String md5;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;
    /**
     * False unless the Builder sets it; when true the entry calls for removal rather than install
     * or update.
     */
    private final boolean deleteFromDevice;

    /**
     * Fields are read from the Builder once; later Builder calls do not reach an item already
     * built, except through the shared arrays.
     */
    private AppManagerUpdateItem(final Builder builder) {
        this.fromVersions = builder.fromVersions;
        this.firmwareVersions = builder.firmwareVersions;
        this.packageId = builder.packageId;
        this.pathToApk = builder.pathToApk;
        this.versionCode = builder.versionCode;
        this.md5 = builder.md5;
        this.ethMacFilterFile = builder.ethMacFilterFile;
        this.wifiMacFilterFile = builder.wifiMacFilterFile;
        this.deleteFromDevice = builder.deleteFromDevice;
    }

    public int[] getFromVersions() {
        return fromVersions;
    }

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPathToApk() {
        return pathToApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5() {
        return md5;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public boolean isDeleteFromDevice() {
        return deleteFromDevice;
    }

    public final static class Builder {

        private int[] fromVersions;
        private int[] firmwareVersions;
        private String packageId;
        private String pathToApk;
        private int versionCode;
        private String md5;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private boolean deleteFromDevice;

        /**
         * Keeps the given array itself; passing null keeps the meaning that the key was absent.
         */
        public Builder fromVersions(int[] val) {
            this.fromVersions = val;
            return this;
        }

        public Builder firmwareVersions(int[] val) {
            this.firmwareVersions = val;
            return this;
        }

        public Builder packageId(String val) {
            this.packageId = val;
            return this;
        }

        public Builder pathToApk(String val) {
            this.pathToApk = val;
            return this;
        }

        public Builder versionCode(int val) {
            this.versionCode = val;
            return this;
        }

        public Builder md5(String val) {
            this.md5 = val;
            return this;
        }

        public Builder ethMacFilterFile(String val) {
            this.ethMacFilterFile = val;
            return this;
        }

        public Builder wifiMacFilterFile(String val) {
            this.wifiMacFilterFile = val;
            return this;
        }

        public Builder deleteFromDevice(boolean val) {
            this.deleteFromDevice = val;
            return this;
        }

        /**
         * Each call makes a new item from the Builder's current values, so one Builder can produce
         * several items.
         */
        public AppManagerUpdateItem build() {
            return new AppManagerUpdateItem(this);
        }
    }
}
