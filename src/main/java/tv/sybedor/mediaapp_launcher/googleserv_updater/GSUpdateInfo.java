/*
 * Stores the Google Services update chosen for this device as a small JSON file, so a later check
 * can tell whether the chosen update has changed. Reading goes from createFromFile(String) to
 * createFromFile(File) to createFromJson. Writing goes from toJsonString to saveToFile. Instances
 * are built only through Builder and cannot be changed afterwards. A file that cannot be read
 * gives null, while a readable file with bad content gives an object with default values.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Этот тип хранит локально информацию об обновлении, которая была загружена с сервера обновлений
 * для Google GoogleServices Framework на соответствующем устройстве.
 */
public class GSUpdateInfo {

    /**
     * Set only by the private constructor from a Builder.
     */
    private final String pathToNewServices;
    private final int newServicesVersion;
    private final String md5;
    private final boolean forced;

    private static final String JSON_PATH_TO_NEW_SERVICES = "path_to_new_services";
    private static final String JSON_NEW_SERVICES_VERSION = "new_services_version";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_FORCED = "forced";

    /**
     * Создаёт новый объект класса по JSON-файлу.
     * @param pathToJsonFile путь к JSON-файлу обновлений для GoogleServices Framework
     * @return объект GSUpdateInfo или null
     */
    public static GSUpdateInfo createFromFile(String pathToJsonFile) {
        // Unlike FirmwareInfo, a null or empty path gives null rather than a default object.
        if (pathToJsonFile == null || pathToJsonFile.isEmpty())
            return null;

        return createFromFile(new File(pathToJsonFile));
    }

    /**
     * A missing or unreadable file makes FileReader or readLine throw IOException, so the result
     * stays null. Only content that has been read reaches createFromJson, which never returns
     * null.
     */
    public static GSUpdateInfo createFromFile(File f) {
        if (f == null)
            return null;

        GSUpdateInfo info = null;
        try {
            FileReader fr = new FileReader(f);
            try {
                BufferedReader br = new BufferedReader(fr);
                try {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null)
                        sb.append(line);
                    info = createFromJson(sb.toString());
                } finally {
                    br.close();
                }
            } finally {
                fr.close();
            }
        } catch (IOException ignore) {}

        return info;
    }

    /**
     * Missing or unconvertible keys make the getters throw. The catch then puts the empty path,
     * version -1 and empty MD5 into the built object.
     */
    public static GSUpdateInfo createFromJson(String jsonData) {
        String _pathToNewServices = "";
        int _newServicesVersion = -1;
        String _md5 = "";
        boolean _forced = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            _pathToNewServices = jsonObject.getString(JSON_PATH_TO_NEW_SERVICES);
            _newServicesVersion = jsonObject.getInt(JSON_NEW_SERVICES_VERSION);
            _md5 = jsonObject.getString(JSON_MD5);
            _forced = jsonObject.getBoolean(JSON_FORCED);
        } catch (JSONException|NullPointerException ignore) {
            // при ошибке разбора сбрасываем уже прочитанные значения
            _pathToNewServices = "";
            _newServicesVersion = -1;
            _md5 = "";
        }
        return new Builder()
                .pathToNewServices(_pathToNewServices)
                .newServicesVersion(_newServicesVersion)
                .md5(_md5)
                .forced(_forced)
                .build();
    }

    /**
     * Writes the same four keys createFromJson reads, so a saved object loads back equal. A
     * JSONException yields an empty string.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PATH_TO_NEW_SERVICES, pathToNewServices);
            jsonObject.put(JSON_NEW_SERVICES_VERSION, newServicesVersion);
            jsonObject.put(JSON_MD5, md5);
            jsonObject.put(JSON_FORCED, forced);
        } catch (JSONException ignore) {
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Сохраняет все поля класса в предельно простом JSON-файле.
     * @param newPath путь к JSON-файлу
     */
    public void saveToFile(String newPath) {
        // A null or empty path is ignored. FileOutputStream truncates an existing file, and I/O
        // errors are swallowed.
        if (newPath == null || newPath.isEmpty())
            return;

        String json = toJsonString();
        File f = new File(newPath);
        try {
            FileOutputStream stream = new FileOutputStream(f);
            try {
                byte[] bytes = json.getBytes();
                stream.write(bytes, 0, bytes.length);
            } finally {
                stream.close();
            }
        } catch (IOException ignore) {}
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

    /**
     * Copies the Builder's values. Fields the Builder never set stay null, 0 or false.
     */
    private GSUpdateInfo(Builder builder) {
        this.pathToNewServices = builder.pathToNewServices;
        this.newServicesVersion = builder.newServicesVersion;
        this.md5 = builder.md5;
        this.forced = builder.forced;
    }

    /**
     * Compares all four fields. pathToNewServices and md5 are compared with equals directly, so
     * instances that are compared need both strings set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GSUpdateInfo that = (GSUpdateInfo) o;

        if (newServicesVersion != that.newServicesVersion) return false;
        if (forced != that.forced) return false;
        if (!pathToNewServices.equals(that.pathToNewServices)) return false;
        return md5.equals(that.md5);
    }

    /**
     * Hashes the same four fields equals compares.
     */
    @Override
    public int hashCode() {
        int result = pathToNewServices.hashCode();
        result = 31 * result + newServicesVersion;
        result = 31 * result + md5.hashCode();
        result = 31 * result + (forced ? 1 : 0);
        return result;
    }

    /**
     * Each setter returns the same Builder so calls can be chained, and build can be called again
     * to create further instances.
     */
    public static final class Builder {

        private String pathToNewServices;
        private int newServicesVersion;
        private String md5;
        private boolean forced;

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

        public GSUpdateInfo build() {
            return new GSUpdateInfo(this);
        }
    }
}
