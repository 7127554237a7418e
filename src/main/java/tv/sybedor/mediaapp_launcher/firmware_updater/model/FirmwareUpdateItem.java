/*
 * Holds one entry of the firmware list as an immutable value set through the nested Builder.
 * equals and hashCode use only the four fields that identify the box. So two entries for the same
 * box that offer different target firmware, files or methods count as equal, and a hash set keeps
 * just the first one added. brandedModel, model and launcherKey have no getters; inside this class
 * they serve only equals and hashCode.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

/**
 * One entry of the firmware list: which box it is for ("from") and the firmware it brings ("to").
 * Two items are equal when they are for the same box, that is when branded model, model, from
 * firmware version and launcher key match.
 */
public class FirmwareUpdateItem {

    private final String brandedModel;
    private final String model;
    /**
     * -1 when the Builder never set it, so it differs from any real version 0 or above.
     */
    private final int fromFirmwareVersion;
    private final String launcherKey;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;
    /**
     * Also -1 when never set.
     */
    private final int toFirmwareVersion;
    private final String firmwareFilePath;
    private final String firmwareFileMd5;
    private final String updateMethod;
    /**
     * False unless the Builder sets it.
     */
    private final boolean forced;

    private FirmwareUpdateItem(Builder builder) {
        this.brandedModel = builder.brandedModel;
        this.model = builder.model;
        this.fromFirmwareVersion = builder.fromFirmwareVersion;
        this.launcherKey = builder.launcherKey;
        this.ethMacFilterFile = builder.ethMacFilterFile;
        this.wifiMacFilterFile = builder.wifiMacFilterFile;
        this.toFirmwareVersion = builder.toFirmwareVersion;
        this.firmwareFilePath = builder.firmwareFilePath;
        this.firmwareFileMd5 = builder.firmwareFileMd5;
        this.updateMethod = builder.updateMethod;
        this.forced = builder.forced;
    }

    public int getFromFirmwareVersion() {
        return fromFirmwareVersion;
    }

    public int getToFirmwareVersion() {
        return toFirmwareVersion;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public String getFirmwareFileMd5() {
        return firmwareFileMd5;
    }

    public String getUpdateMethod() {
        return updateMethod;
    }

    public boolean isForced() {
        return forced;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // FirmwareUpdateItem.
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareUpdateItem item = (FirmwareUpdateItem) o;

        // The int is compared first, then the three strings with null-safe checks in which two
        // nulls count as equal.
        if (fromFirmwareVersion != item.fromFirmwareVersion) return false;
        if (brandedModel != null ? !brandedModel.equals(item.brandedModel) : item.brandedModel != null)
            return false;
        if (model != null ? !model.equals(item.model) : item.model != null) return false;
        return launcherKey != null ? launcherKey.equals(item.launcherKey) : item.launcherKey == null;
    }

    @Override
    public int hashCode() {
        // Same four fields as equals with the usual 31 multiplier, a null adding 0, so equal items
        // always hash alike; with all three strings null and from version 5 the steps give 0, 0, 5
        // and finally 155.
        int result = brandedModel != null ? brandedModel.hashCode() : 0;
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + fromFirmwareVersion;
        result = 31 * result + (launcherKey != null ? launcherKey.hashCode() : 0);
        return result;
    }

    public static final class Builder {

        private String brandedModel;
        private String model;
        /**
         * Starting at -1 means an item built without fromFirmwareVersion can equal only other
         * items that also left it unset.
         */
        private int fromFirmwareVersion = -1;
        private String launcherKey;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private int toFirmwareVersion = -1;
        private String firmwareFilePath;
        private String firmwareFileMd5;
        private String updateMethod;
        private boolean forced;

        public Builder brandedModel(String brandedModel) {
            this.brandedModel = brandedModel;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder fromFirmwareVersion(int fromFirmwareVersion) {
            this.fromFirmwareVersion = fromFirmwareVersion;
            return this;
        }

        public Builder launcherKey(String launcherKey) {
            this.launcherKey = launcherKey;
            return this;
        }

        public Builder ethMacFilterFile(String ethMacFilterFile) {
            this.ethMacFilterFile = ethMacFilterFile;
            return this;
        }

        public Builder wifiMacFilterFile(String wifiMacFilterFile) {
            this.wifiMacFilterFile = wifiMacFilterFile;
            return this;
        }

        public Builder toFirmwareVersion(int toFirmwareVersion) {
            this.toFirmwareVersion = toFirmwareVersion;
            return this;
        }

        public Builder firmwareFilePath(String firmwareFilePath) {
            this.firmwareFilePath = firmwareFilePath;
            return this;
        }

        public Builder firmwareFileMd5(String firmwareFileMd5) {
            this.firmwareFileMd5 = firmwareFileMd5;
            return this;
        }

        public Builder updateMethod(String updateMethod) {
            this.updateMethod = updateMethod;
            return this;
        }

        public Builder forced(boolean forced) {
            this.forced = forced;
            return this;
        }

        /**
         * No field is required; the item is built from whatever was set, with unset strings null.
         */
        public FirmwareUpdateItem build() {
            return new FirmwareUpdateItem(this);
        }
    }
}
