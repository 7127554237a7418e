/*
 * Immutable after build, except for its two version arrays, which are the very arrays passed to
 * the builder. They are not copied, so a caller that later changes them, or changes what a getter
 * returns, changes the item. Each field maps one to one to a builder setter. An unset field keeps
 * Java's default: null for the strings and arrays, 0 for the new version, false for forced.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

/**
 * One entry of the Google services version file. Null version lists mean the key was absent.
 */
public class GSUpdateItem {

    private final String model;
    private final int[] fromVersions;
    private final int[] firmwareVersions;
    private final String pathToNewServices;
    private final int newServicesVersion;
    /**
     * Kept exactly as given; no format or letter case is checked or normalised here.
     */
    private final String md5;
    private final boolean forced;

    private GSUpdateItem(Builder builder) {
        this.model = builder.model;
        this.fromVersions = builder.fromVersions;
        this.firmwareVersions = builder.firmwareVersions;
        this.pathToNewServices = builder.pathToNewServices;
        this.newServicesVersion = builder.newServicesVersion;
        this.md5 = builder.md5;
        this.forced = builder.forced;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returns the stored array itself. Null and an empty array differ: null means the key was
     * absent, while empty means the key was present but listed nothing.
     */
    public int[] getFromVersions() {
        return fromVersions;
    }

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public String getPathToNewServices() {
        return pathToNewServices;
    }

    public int getNewServicesVersion() {
        return newServicesVersion;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isForced() {
        return forced;
    }

    public static final class Builder {

        private String model;
        private int[] fromVersions;
        private int[] firmwareVersions;
        private String pathToNewServices;
        /**
         * 0 unless set, the same as for an entry that never named a version.
         */
        private int newServicesVersion;
        private String md5;
        private boolean forced;

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /**
         * Stores the reference with no copy and no null check.
         */
        public Builder fromVersions(int[] fromVersions) {
            this.fromVersions = fromVersions;
            return this;
        }

        public Builder firmwareVersions(int[] firmwareVersions) {
            this.firmwareVersions = firmwareVersions;
            return this;
        }

        public Builder pathToNewServices(String pathToNewServices) {
            this.pathToNewServices = pathToNewServices;
            return this;
        }

        public Builder newServicesVersion(int newServicesVersion) {
            this.newServicesVersion = newServicesVersion;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder forced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public GSUpdateItem build() {
            return new GSUpdateItem(this);
        }
    }
}
