/*
 * Turns a JSON array of update records into FirmwareUpdateItem objects. Each record holds a from
 * object describing the device it applies to, a to object with the target version, file and MD5,
 * and top-level method and forced values. Any missing key keeps a default of an empty string, -1
 * or false, so a partial record still yields an item.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUpdatesParser {
    private static final String JSON_BRANDED_MODEL = "branded_model";
    private static final String JSON_MODEL = "model";
    private static final String JSON_FROM = "from";
    private static final String JSON_TO = "to";
    private static final String JSON_FROM_FIRMWARE_VERSION = "firmware_version";
    /**
     * Shares its key with the from version because the two are read from different objects, from
     * and to.
     */
    private static final String JSON_TO_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_LAUNCHER_KEY = "launcher_key";
    private static final String JSON_METHOD = "method";
    private static final String JSON_FORCED = "forced";
    private static final String JSON_ETH_MAC_FILE_KEY = "ethernet_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILE_KEY = "wifi_mac_filter_file";

    /**
     * Input that is not a JSON array produces an empty list, and a record that fails to parse
     * stops the loop, so every record after it is dropped as well.
     */
    public static List<FirmwareUpdateItem> createFromJson(String json) {
        List<FirmwareUpdateItem> res = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); ++i) {
                res.add(parseItem(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException | NullPointerException e){
            // malformed input yields the items parsed so far
        }
        return res;
    }

    /**
     * A present key whose value cannot be converted to the requested type makes getString, getInt,
     * getBoolean or getJSONObject throw JSONException, which ends the whole parse in
     * createFromJson rather than skipping only this record.
     */
    private static FirmwareUpdateItem parseItem(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        String fromBrandedModel = "";
        String fromModel = "";
        // These defaults stay in place when the from object or one of its keys is absent.
        Integer fromFirmwareVersion = -1;
        String fromLauncherKey = "";
        String fromEthMacFilterFile = "";
        String fromWifiMacFilterFile = "";

        if (jsonObject.has(JSON_FROM)) {
            JSONObject fromObj = jsonObject.getJSONObject(JSON_FROM);

            if (fromObj.has(JSON_BRANDED_MODEL)) {
                fromBrandedModel = fromObj.getString(JSON_BRANDED_MODEL);
            }
            if (fromObj.has(JSON_MODEL)) {
                fromModel = fromObj.getString(JSON_MODEL);
            }
            if (fromObj.has(JSON_FROM_FIRMWARE_VERSION)) {
                fromFirmwareVersion = fromObj.getInt(JSON_FROM_FIRMWARE_VERSION);
            }
            if (fromObj.has(JSON_LAUNCHER_KEY)) {
                fromLauncherKey = fromObj.getString(JSON_LAUNCHER_KEY);
            }
            if (fromObj.has(JSON_ETH_MAC_FILE_KEY)) {
                fromEthMacFilterFile = fromObj.getString(JSON_ETH_MAC_FILE_KEY);
            }
            if (fromObj.has(JSON_WIFI_MAC_FILE_KEY)) {
                fromWifiMacFilterFile = fromObj.getString(JSON_WIFI_MAC_FILE_KEY);
            }
        }

        // A record without a to object keeps version -1 and empty file and MD5, which
        // FirmwareInfo.isValid then judges in FirmwareUpdatesInspector.
        Integer toFirmwareVersion = -1;
        String firmwareFilePath = "";
        String firmwareFileMd5 = "";

        if (jsonObject.has(JSON_TO)) {
            JSONObject toObj = jsonObject.getJSONObject(JSON_TO);

            if (toObj.has(JSON_TO_FIRMWARE_VERSION)) {
                toFirmwareVersion = toObj.getInt(JSON_TO_FIRMWARE_VERSION);
            }
            if (toObj.has(JSON_FIRMWARE_FILE)) {
                firmwareFilePath = toObj.getString(JSON_FIRMWARE_FILE);
            }
            if (toObj.has(JSON_FIRMWARE_FILE_MD5)) {
                firmwareFileMd5 = toObj.getString(JSON_FIRMWARE_FILE_MD5);
            }
        }

        String method = "";
        if (jsonObject.has(JSON_METHOD)) {
            method = jsonObject.getString(JSON_METHOD);
        }

        Boolean forced = false;
        if (jsonObject.has(JSON_FORCED)) {
            forced = jsonObject.getBoolean(JSON_FORCED);
        }

        // The values from the from object describe the source device and the rest describe the
        // target, and the builder receives every field, whether it was read or defaulted.
        return new FirmwareUpdateItem.Builder()
                .brandedModel(fromBrandedModel)
                .model(fromModel)
                .fromFirmwareVersion(fromFirmwareVersion)
                .launcherKey(fromLauncherKey)
                .ethMacFilterFile(fromEthMacFilterFile)
                .wifiMacFilterFile(fromWifiMacFilterFile)
                .toFirmwareVersion(toFirmwareVersion)
                .firmwareFilePath(firmwareFilePath)
                .firmwareFileMd5(firmwareFileMd5)
                .updateMethod(method)
                .forced(forced)
                .build();
    }
}
