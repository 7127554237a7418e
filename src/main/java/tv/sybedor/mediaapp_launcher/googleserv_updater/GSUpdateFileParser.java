/*
 * Turns a JSON array of Google Services update entries into a list of GSUpdateItem objects. Text
 * that is not a JSON array gives an empty list, and an entry that fails to parse is dropped on its
 * own while the others are kept. Each entry needs model, path, version, MD5 and forced. The two
 * version arrays are optional and stay null when absent, which GSUpdateInspector treats as "no
 * restriction".
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Парсер JSON-файла обновления Google Services Framework.
 */
public class GSUpdateFileParser {

    /**
     * The version key here is "version_of_new_services", which differs from the key GSUpdateInfo
     * uses in its own saved file.
     */
    private static final String JSON_MODEL = "model";
    private static final String JSON_PATH_TO_NEW_SERVICES = "path_to_new_services";
    private static final String JSON_NEW_SERVICES_VERSION = "version_of_new_services";
    private static final String JSON_FROM_SERVICES_VERSION = "from_google_play_services_version";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_FORCED = "forced";

    /**
     * Создаёт список объектов обновления из содержимого JSON-файла.
     * @param bytes JSON-файл обновлений
     * @return список объектов обновления Google Services Framework
     */
    public static List<GSUpdateItem> createFromJson(byte[] bytes) {
        // Decodes the bytes with the platform default charset.
        return createFromJson(new String(bytes));
    }

    /**
     * Never returns null. Unparsable or null input gives an empty list.
     */
    public static List<GSUpdateItem> createFromJson(String jsonData) {
        List<GSUpdateItem> updateItems = new ArrayList<>();

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonData);
        } catch (JSONException|NullPointerException ignore) {}

        if (jsonArray != null && jsonArray.length() != 0) {
            for  (int i = 0; i < jsonArray.length(); i++) {
                GSUpdateItem updateItem = null;
                try {
                    // getJSONObject throws when the element is not an object. For example, [{valid
                    // entry}, 5, {entry without "md5"}] yields a list with one item.
                    updateItem = parseItem(jsonArray.getJSONObject(i));
                } catch (JSONException|NullPointerException ignore) {}

                if (updateItem != null)
                    updateItems.add(updateItem);
            }
        }

        return updateItems;
    }

    private static GSUpdateItem parseItem(JSONObject jsonObj) throws JSONException, NullPointerException {
        // Returns null so the caller skips a null element.
        if (jsonObj == null)
            return null;

        String model = jsonObj.getString(JSON_MODEL);
        String pathToNewServices = jsonObj.getString(JSON_PATH_TO_NEW_SERVICES);
        Integer version = jsonObj.getInt(JSON_NEW_SERVICES_VERSION);
        String md5 = jsonObj.getString(JSON_MD5);
        boolean forced = jsonObj.getBoolean(JSON_FORCED);
        // null means the key is absent, which allows any version. A present but empty array gives
        // a zero-length array that matches no version.
        int[] fromVersions = null;
        int[] firmwareVersions = null;

        // If the key exists but is not an array of ints, getJSONArray or getInt throws and the
        // whole entry is dropped.
        if (jsonObj.has(JSON_FROM_SERVICES_VERSION)) {
            JSONArray array = jsonObj.getJSONArray(JSON_FROM_SERVICES_VERSION);
            fromVersions = new int[array.length()];
            for (int i = 0; i < array.length(); i++)
                fromVersions[i] = array.getInt(i);
        }

        if (jsonObj.has(JSON_FIRMWARE_VERSIONS)) {
            JSONArray array = jsonObj.getJSONArray(JSON_FIRMWARE_VERSIONS);
            firmwareVersions = new int[array.length()];
            for (int i = 0; i < array.length(); i++)
                firmwareVersions[i] = array.getInt(i);
        }

        return new GSUpdateItem.Builder()
                .model(model)
                .fromVersions(fromVersions)
                .firmwareVersions(firmwareVersions)
                .pathToNewServices(pathToNewServices)
                .newServicesVersion(version)
                .md5(md5)
                .forced(forced)
                .build();
    }
}
