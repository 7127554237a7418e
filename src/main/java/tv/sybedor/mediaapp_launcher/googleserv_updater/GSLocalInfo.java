/*
 * Holds the local side of a Google services update check. It is filled once through its builder
 * and is read-only afterwards. isValid tells whether enough was collected to compare with list
 * entries; the firmware version takes part in no check here.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

/**
 * The box's model and firmware and the installed Google services version, which the inspector
 * matches against the list.
 */
public class GSLocalInfo {

    private final String model;
    private final int firmwareVersion;
    private final int googleServiceVersion;

    private GSLocalInfo(Builder builder) {
        this.model = builder.model;
        this.firmwareVersion = builder.firmwareVersion;
        this.googleServiceVersion = builder.googleServiceVersion;
    }

    /**
     * Valid with a model name and an installed services version.
     */
    public boolean isValid() {
        // Model "X" with services version 0 is valid. An empty or null model, or the builder's
        // default of -1, is not. firmwareVersion is not checked, so its default of 0 passes.
        return model != null && !model.isEmpty() && googleServiceVersion >= 0;
    }

    public String getModel() {
        return model;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getGoogleServiceVersion() {
        return googleServiceVersion;
    }

    /**
     * googleServiceVersion stays -1, which is not valid, until it is set.
     */
    public static final class Builder {

        private String model;
        /**
         * Stays 0 when the builder never sets it.
         */
        private int firmwareVersion;
        private int googleServiceVersion = -1;

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder firmwareVersion(int firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder googleServiceVersion(int googleServiceVersion) {
            this.googleServiceVersion = googleServiceVersion;
            return this;
        }

        public GSLocalInfo build() {
            return new GSLocalInfo(this);
        }
    }
}
