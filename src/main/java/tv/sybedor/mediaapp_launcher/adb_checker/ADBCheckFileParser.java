/*
 * Turns a JSON array of per-model entries into ADBCheckItem objects, one for each element that
 * parses. The byte entry point decodes with the platform default charset and passes the text to
 * the string entry point. That method walks the array and hands each element to parseItem; an
 * element that throws is dropped and the rest are kept. Only "model" is required: the MAC filter
 * file names default to empty strings, and an absent firmware list stays null.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADBCheckFileParser {

    private static final String JSON_MODEL = "model";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";

    public static List<ADBCheckItem> createFromJson(byte[] jsonData) {
        String json = new String(jsonData);
        return createFromJson(json);
    }

    public static List<ADBCheckItem> createFromJson(String json) {
        List<ADBCheckItem> result = new ArrayList<ADBCheckItem>();

        JSONArray jsonArray = null;
        try {
            // A malformed or null input leaves jsonArray null, so the caller gets an empty list
            // instead of an exception.
            jsonArray = new JSONArray(json);
        } catch (JSONException | NullPointerException e) {
        }

        if (jsonArray == null || jsonArray.length() == 0) {
            return result;
        }

        for (int i = 0; i < jsonArray.length(); i++) {

            ADBCheckItem item = null;
            try {
                // getJSONObject throws for an element that is not an object, which skips only that
                // element; e.g. [{"model":"A"}, 5] yields one item.
                item = parseItem(jsonArray.getJSONObject(i));
            } catch (JSONException | NullPointerException e) {
            }

            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    private static ADBCheckItem parseItem(JSONObject jsonObject) throws JSONException, NullPointerException {
        if (jsonObject == null) {
            return null;
        }

        // getString throws when "model" is missing, so the catch in createFromJson drops such an
        // entry.
        String model = jsonObject.getString(JSON_MODEL);

        String ethMacFilterFile = "";
        if (jsonObject.has(JSON_ETH_MAC_FILTER_FILE)) {
            ethMacFilterFile = jsonObject.getString(JSON_ETH_MAC_FILTER_FILE);
        }

        String wifiMacFilterFile = "";
        if (jsonObject.has(JSON_WIFI_MAC_FILTER_FILE)) {
            wifiMacFilterFile = jsonObject.getString(JSON_WIFI_MAC_FILTER_FILE);
        }

        /* Firmware versions */
        int[] firmwareVersions = null;
        if (jsonObject.has(JSON_FIRMWARE_VERSIONS)) {
            final JSONArray fvJSONArray = jsonObject.getJSONArray(JSON_FIRMWARE_VERSIONS);
            // A missing key leaves the array null, which ADBCheckerInspector treats as matching
            // every firmware, while an empty array matches none. One non-integer element makes
            // getInt throw and discards the whole entry.
            firmwareVersions = new int[fvJSONArray.length()];
            for (int i = 0; i < fvJSONArray.length(); i++) {
                firmwareVersions[i] = fvJSONArray.getInt(i);
            }
        }

        return new ADBCheckItem.Builder()
                .model(model)
                .firmwareVersions(firmwareVersions)
                .ethMacFilterFile(ethMacFilterFile)
                .wifiMacFilterFile(wifiMacFilterFile)
                .build();
    }
}
