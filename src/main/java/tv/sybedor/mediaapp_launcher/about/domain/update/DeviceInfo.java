/*
 * Reads the device model, Android release and firmware version for display, each through the
 * single getValue switch keyed by the private constants. No getter returns null or an empty
 * string: anything missing is shown as "-".
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.os.Build;

import tv.sybedor.mediaapp_launcher.KnownDevices;

/**
 * The box's model, Android version and firmware version as the About screen shows them.
 */
public class DeviceInfo {
    private static final String MODEL = "model";
    private static final String ANDROID_VERSION = "android_version";
    private static final String FIRMWARE_VERSION = "firmware_version";

    public String getModel() {
        return getValue(MODEL);
    }

    public String getAndroidVersion() {
        return getValue(ANDROID_VERSION);
    }

    public String getFirmwareVersion() {
        return getValue(FIRMWARE_VERSION);
    }

    /**
     * model: the model part of Build.DISPLAY, else Build.MODEL; android_version: the release;
     * firmware_version: the firmware part of Build.DISPLAY formatted by CurrentVersions. "-" when
     * unknown.
     */
    public String getValue(String key) {
        String value = "";
        switch (key) {
            case MODEL:
                value = KnownDevices.getBrandedModel();
                // KnownDevices' branded model is preferred; Build.MODEL is used only when that
                // comes back empty.
                if (value.isEmpty()) {
                    value = Build.MODEL;
                }
                break;
            case ANDROID_VERSION:
                value = Build.VERSION.RELEASE;
                break;
            case FIRMWARE_VERSION:
                int firmwareVersion = KnownDevices.getFirmwareVersion();
                // A firmware version of 0 counts as unknown and ends up as "-" instead of being
                // formatted.
                value = firmwareVersion == 0 ? "" : CurrentVersions.formatFirmwareVersion(String.valueOf(firmwareVersion));
                break;
        }
        // Any null or empty value, including the "" an unrecognised key leaves behind, becomes
        // "-".
        return value == null || value.isEmpty() ? "-" : value;
    }
}
