/*
 * Converts a JSON array of app update entries into AppManagerUpdateItem objects. Bytes are decoded
 * with the default charset and the array is parsed. Each element goes to parseItem, and an element
 * that throws or returns null is skipped without affecting the others. An entry needs
 * "package_id", and it also needs a non-empty APK path and MD5 unless it is marked for deletion
 * from the device. Version lists that are absent stay null.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerUpdateFileParser {

    private static final String JSON_PACKAGE_ID = "package_id";
    private static final String JSON_PATH_TO_APK = "path_to_apk";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FROM_VERSION_CODES = "from_versions";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";
    private static final String JSON_DELETE_FROM_DEVICE = "delete_from_device";

    public static List<AppManagerUpdateItem> createFromJson(byte[] jsonData) {
        String json = new String(jsonData);
        return createFromJson(json);
    }

    public static List<AppManagerUpdateItem> createFromJson(String json) {
        List<AppManagerUpdateItem> result = new ArrayList<AppManagerUpdateItem>();

        JSONArray jsonArray = null;
        try {
            // On malformed or null input jsonArray stays null, and the caller gets an empty list.
            jsonArray = new JSONArray(json);
        } catch (JSONException | NullPointerException e) {
        }

        if (jsonArray == null || jsonArray.length() == 0) {
            return result;
        }

        for (int i = 0; i < jsonArray.length(); i++) {

            AppManagerUpdateItem item = null;
            try {
                // A non-object element or a failure inside parseItem drops only this element.
                item = parseItem(jsonArray.getJSONObject(i));
            } catch (JSONException | NullPointerException e) {
            }

            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    private static AppManagerUpdateItem parseItem(JSONObject jsonObject) throws JSONException, NullPointerException {
        if (jsonObject == null) {
            return null;
        }

        // getString throws when package_id is missing, which drops the entry.
        String packageId = jsonObject.getString(JSON_PACKAGE_ID);

        String pathToApk = "";
        if (jsonObject.has(JSON_PATH_TO_APK)) {
            pathToApk = jsonObject.getString(JSON_PATH_TO_APK);
        }

        // Defaults to 0 when the key is absent; a value getInt cannot read as a number throws and
        // drops the entry.
        Integer versionCode = 0;
        if (jsonObject.has(JSON_VERSION_CODE)) {
            versionCode = jsonObject.getInt(JSON_VERSION_CODE);
        }

        String md5 = "";
        if (jsonObject.has(JSON_MD5)) {
            md5 = jsonObject.getString(JSON_MD5);
        }

        String ethMacFilterFile = "";
        if (jsonObject.has(JSON_ETH_MAC_FILTER_FILE)) {
            ethMacFilterFile = jsonObject.getString(JSON_ETH_MAC_FILTER_FILE);
        }

        String wifiMacFilterFile = "";
        if (jsonObject.has(JSON_WIFI_MAC_FILTER_FILE)) {
            wifiMacFilterFile = jsonObject.getString(JSON_WIFI_MAC_FILTER_FILE);
        }

        boolean deleteFromDevice = false;
        if (jsonObject.has(JSON_DELETE_FROM_DEVICE)) {
            deleteFromDevice = jsonObject.getBoolean(JSON_DELETE_FROM_DEVICE);
        }

        // An install or update entry needs both a path and a checksum, while a delete entry may
        // carry neither. E.g. {"package_id":"p","delete_from_device":true} is kept, but
        // {"package_id":"p","path_to_apk":"a.apk"} is dropped for lacking md5. This test runs
        // before the version arrays are read, so a rejected entry never reaches them.
        if (!deleteFromDevice && (pathToApk.isEmpty() || md5.isEmpty())) {
            return null;
        }

        /* From versions */
        int[] fromVersions = null;
        // A missing key keeps null, which differs from an empty array. One non-integer element
        // throws and drops the whole entry.
        if (jsonObject.has(JSON_FROM_VERSION_CODES)) {
            final JSONArray fvJSONArray = jsonObject.getJSONArray(JSON_FROM_VERSION_CODES);
            fromVersions = new int[fvJSONArray.length()];
            for (int i = 0; i < fvJSONArray.length(); i++) {
                fromVersions[i] = fvJSONArray.getInt(i);
            }
        }

        /* Firmware versions */
        int[] firmwareVersions = null;
        // Same null-versus-empty rule and same failure on a non-integer element as the
        // from-versions list.
        if (jsonObject.has(JSON_FIRMWARE_VERSIONS)) {
            final JSONArray fvJSONArray = jsonObject.getJSONArray(JSON_FIRMWARE_VERSIONS);
            firmwareVersions = new int[fvJSONArray.length()];
            for (int i = 0; i < fvJSONArray.length(); i++) {
                firmwareVersions[i] = fvJSONArray.getInt(i);
            }
        }

        return new AppManagerUpdateItem.Builder()
                .fromVersions(fromVersions)
                .firmwareVersions(firmwareVersions)
                .packageId(packageId)
                .pathToApk(pathToApk)
                .versionCode(versionCode)
                .md5(md5)
                .ethMacFilterFile(ethMacFilterFile)
                .wifiMacFilterFile(wifiMacFilterFile)
                .deleteFromDevice(deleteFromDevice)
                .build();
    }
}
