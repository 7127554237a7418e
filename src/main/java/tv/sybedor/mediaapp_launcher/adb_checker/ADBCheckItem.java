/*
 * Holds one parsed entry of the ADB version file as an immutable value set through the nested
 * Builder. build copies whatever was set and checks nothing, so unset strings and the firmware
 * array stay null. The array is stored and returned by reference, so a caller that changes its
 * elements changes the item and the Builder's array alike.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

/**
 * One entry of the ADB version file: the model it applies to, its firmware versions (null for
 * any) and the MAC filter files.
 */
public class ADBCheckItem {

    private final String model;
    private final int[] firmwareVersions;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;

    /**
     * Fields are read from the Builder once; setting a Builder field after build does not reach an
     * item already built.
     */
    private ADBCheckItem(final Builder builder) {
        this.model = builder.model;
        this.firmwareVersions = builder.firmwareVersions;
        this.ethMacFilterFile = builder.ethMacFilterFile;
        this.wifiMacFilterFile = builder.wifiMacFilterFile;
    }

    public String getModel() {
        return model;
    }

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public final static class Builder {

        private String model;
        private int[] firmwareVersions;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;

        public Builder model(String val) {
            this.model = val;
            return this;
        }

        public Builder firmwareVersions(int[] val) {
            this.firmwareVersions = val;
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

        /**
         * Each call makes a new item from the Builder's current values, so one Builder can yield
         * several items.
         */
        public ADBCheckItem build() {
            return new ADBCheckItem(this);
        }
    }
}
