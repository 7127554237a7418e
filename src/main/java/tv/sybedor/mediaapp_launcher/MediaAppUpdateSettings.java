/*
 * Compile-time constants that name the update servers, the remote version-file paths and the local
 * target file names for the media app, launcher, backgrounds, time and firmware. A helper builds a
 * firmware server address for one device.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppUpdateSettings {

    public static final String BUILD_TYPE = "DISTR";
    public static final boolean HAS_SERVER = true;
    public static final boolean HAS_FIRMWARE_UPDATES = true;
    public static final String LAUNCHER_KEY = "default";

    public static final String MEDIAAPP_APK_TARGET_FILE = "PROVIDER_stb.apk";
    public static final String MEDIAAPP_VERSION_CODE_TARGET_FILE = "PROVIDER_std.apk.version";
    /**
     * Remote paths begin with a slash, unlike the local target file names above.
     */
    public static final String MEDIAAPP_VERSION_CODE_URL = "/PROVIDER_stb.apk.version";
    public static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL = "/PROVIDER_stb_min_supported_version_code.txt";
    public static final String MEDIAAPP_UPDATE_SERVER = "http://app-updates.example/stb-app";

    public static final String LAUNCHER_APK_TARGET_FILE = "PROVIDERLauncher.apk";
    public static final String LAUNCHER_VERSION_CODE_TARGET_FILE = "PROVIDERLauncher.apk.version";
    public static final String LAUNCHER_VERSION_CODE_URL = "/PROVIDERLauncher.apk.version";
    public static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/PROVIDERLauncher_min_supported_version_code.txt";
    public static final String LAUNCHER_UPDATE_SERVER = "http://launcher-updates.example/launcher";

    public static final String BACKGROUNDS_URL = "http://launcher-updates.example/launcher/backgrounds";

    public static final String FRONTEND_SERVER = "";
    public static final String TIME_SERVER = "http://app-updates.example";
    public static final String SIGNATURE_PUBLIC_KEY = "kaztelekom_public.der";

    public static final String FIRMWARE_UPDATE_SERVER =
            "http://firmware-updates.example/firmware";

    /**
     * Appends the device name as one more path segment: device "box1" gives the firmware server
     * followed by "/box1". A null or empty name, or an empty base, returns the base unchanged.
     */
    public static String getFirmwareServer(String deviceName) {
        return isEmpty(deviceName) || isEmpty(FIRMWARE_UPDATE_SERVER)
                ? FIRMWARE_UPDATE_SERVER : FIRMWARE_UPDATE_SERVER + "/" + deviceName;
    }

    /**
     * Null counts as empty, so the caller need not check the name first.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
