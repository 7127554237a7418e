/*
 * Holds the description of a firmware update: its version, image file, MD5, update method, forced
 * flag and two MAC filter file names. createFromFile reads a JSON file and passes the text to
 * createFromJson. toJsonString and saveToFile write the same seven keys back, and deleteSavedData
 * removes the file. A null or empty path, a missing file or an I/O error yields the default object
 * (version -1, empty strings, not forced), which isValid rejects. equals and hashCode cover all
 * seven fields, so a loaded copy can be compared with a fresh one.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Информация об обновлении прошивки.
 */
public class FirmwareInfo {

    /**
     * -1 marks "no version"; isValid accepts only values above zero.
     */
    private int firmwareVersion = -1;
    private String firmwareFile = "";
    private String firmwareMd5 = "";
    private String method = "";
    private String ethMacFilterFile = "";
    private String wifiMacFilterFile = "";
    private boolean forced = false;

    /**
     * These keys are shared by the reader and the writer, so renaming one changes the file format
     * in both directions.
     */
    private static final String JSON_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_METHOD = "method";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FORCED = "forced";

    /**
     * Создаёт объект FirmwareInfo из JSON-файла.
     * @param pathToJsonFile путь к JSON-файлу с информацией об обновлении прошивки
     * @return объект FirmwareInfo
     */
    public static FirmwareInfo createFromFile(String pathToJsonFile) {
        // This default object is returned unchanged for a null or empty path, a missing file, or
        // an IOException before parsing finishes.
        FirmwareInfo info = new FirmwareInfo();

        if (pathToJsonFile == null || pathToJsonFile.isEmpty())
            return info;

        File f = new File(pathToJsonFile);
        if (!f.exists())
            return info;

        try {
            FileReader fr = new FileReader(f);
            try {
                BufferedReader br = new BufferedReader(fr);
                try {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line terminators, so lines are joined with no separator; JSON
                    // does not need them between tokens.
                    while ((line = br.readLine()) != null)
                        sb.append(line);
                    info = FirmwareInfo.createFromJson(sb.toString());
                } finally {
                    br.close();
                }
            } finally {
                fr.close();

            }
        } catch (IOException ignore) {}

        // If close throws after parsing has finished, info already holds the parsed object and is
        // still returned.
        return info;
    }

    /**
     * Parses the JSON text and requires all seven keys. The getters throw when a key is absent or
     * its value cannot be converted, and the catch then replaces the values read so far with
     * defaults. For example, text with a version and a file but no "firmware_file_md5" key stops
     * at the MD5 read and gives version -1 with empty file and MD5.
     */
    private static FirmwareInfo createFromJson(String s) {
        FirmwareInfo info = new FirmwareInfo();
        int firmwareVersion = -1;
        String firmwareFile = "";
        String firmwareMd5 = "";
        String method = "";
        String ethMacFilterFile = "";
        String wifiMacFilterFile = "";
        boolean forced = false;

        try {
            JSONObject jsonObject = new JSONObject(s);
            // Keys are read in this order, so a failure on one key skips every key read after it.
            firmwareVersion = jsonObject.getInt(JSON_FIRMWARE_VERSION);
            firmwareFile = jsonObject.getString(JSON_FIRMWARE_FILE);
            firmwareMd5 = jsonObject.getString(JSON_FIRMWARE_FILE_MD5);
            method = jsonObject.getString(JSON_METHOD);
            forced = jsonObject.getBoolean(JSON_FORCED);
            ethMacFilterFile = jsonObject.getString(JSON_ETH_MAC_FILTER_FILE);
            wifiMacFilterFile = jsonObject.getString(JSON_WIFI_MAC_FILTER_FILE);
        } catch (JSONException|NullPointerException ignore) {
            // при ошибке разбора сбрасываем уже прочитанные значения
            firmwareVersion = -1;
            firmwareFile = "";
            firmwareMd5 = "";
            method = "";
            forced = false;
            ethMacFilterFile = "";
        }

        info.setFirmwareVersion(firmwareVersion);
        info.setFirmwareFile(firmwareFile);
        info.setFirmwareMd5(firmwareMd5);
        info.setMethod(method);
        info.setForced(forced);
        info.setEthMacFilterFile(ethMacFilterFile);
        info.setWifiMacFilterFile(wifiMacFilterFile);

        return info;
    }

    /**
     * Returns the int field widened to long.
     */
    public long firmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String firmwareFile() {
        return firmwareFile;
    }

    public void setFirmwareFile(String firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    public String firmwareMd5() {
        return firmwareMd5;
    }

    public void setFirmwareMd5(String firmwareMd5) {
        this.firmwareMd5 = firmwareMd5;
    }

    public String method() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public void setEthMacFilterFile(String ethMacFilterFile) {
        this.ethMacFilterFile = ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public void setWifiMacFilterFile(String wifiMacFilterFile) {
        this.wifiMacFilterFile = wifiMacFilterFile;
    }

    /**
     * Возвращает true, если заданы версия, файл, MD5 и метод обновления прошивки.
     * @return true, если обязательные поля заполнены
     */
    public boolean isValid() {
        // For example, version 0 with all three strings filled is invalid, and so is version 5
        // with an empty MD5. The MAC filter files and the forced flag are not checked.
        return firmwareVersion > 0 &&
                !firmwareFile.isEmpty() &&
                !firmwareMd5.isEmpty() &&
                !method.isEmpty();
    }

    /**
     * Produces the same keys createFromJson reads, so a saved file loads back into an equal
     * object. A JSONException yields an empty string, and saveToFile then writes an empty file,
     * which loads back as the default object.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_FIRMWARE_VERSION, firmwareVersion);
            jsonObject.put(JSON_FIRMWARE_FILE, firmwareFile);
            jsonObject.put(JSON_FIRMWARE_FILE_MD5, firmwareMd5);
            jsonObject.put(JSON_METHOD, method);
            jsonObject.put(JSON_FORCED, forced);
            jsonObject.put(JSON_ETH_MAC_FILTER_FILE, ethMacFilterFile);
            jsonObject.put(JSON_WIFI_MAC_FILTER_FILE, wifiMacFilterFile);
        } catch (JSONException e) {
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Сохраняет набор полей класса в JSON-файл по указанному пути.
     * @param newPath путь к JSON-файлу
     */
    public void saveToFile(String newPath) {
        // A null or empty path is ignored and nothing is written.
        if (newPath == null || newPath.isEmpty())
            return;

        String json = toJsonString();
        File f = new File(newPath);
        try {
            // FileOutputStream truncates any existing file at this path before writing.
            FileOutputStream stream = new FileOutputStream(f);
            try {
                // getBytes uses the platform default charset, the same charset FileReader uses
                // when the file is read back.
                byte[] bytes = json.getBytes();
                stream.write(bytes, 0, bytes.length);
            } finally {
                stream.close();
            }
        } catch (IOException ignore) {}
    }

    /**
     * Удаляет файл, расположенный по указанному пути.
     * @param path путь к JSON-файлу
     */
    public static void deleteSavedData(String path) {
        // A null or empty path is ignored. The boolean result of delete is not checked, so a
        // failed delete goes unreported.
        if (path == null || path.isEmpty())
            return;

        File f = new File(path);
        if (f.exists())
            f.delete();
    }

    @Override
    public String toString() {
        return "FirmwareInfo{" +
                "firmwareVersion=" + firmwareVersion +
                ", firmwareFile='" + firmwareFile + '\'' +
                ", firmwareMd5='" + firmwareMd5 + '\'' +
                ", method='" + method + '\'' +
                ", ethMacFilterFile='" + ethMacFilterFile + '\'' +
                ", wifiMacFilterFile='" + wifiMacFilterFile + '\'' +
                ", forced=" + forced +
                '}';
    }

    /**
     * firmwareFile, firmwareMd5 and method are compared with equals directly, while the two MAC
     * filter file fields are also compared when null. The defaults keep all five strings non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareInfo info = (FirmwareInfo) o;

        if (firmwareVersion != info.firmwareVersion) return false;
        if (forced != info.forced) return false;
        if (!firmwareFile.equals(info.firmwareFile)) return false;
        if (!firmwareMd5.equals(info.firmwareMd5)) return false;
        if (!method.equals(info.method)) return false;
        if (ethMacFilterFile != null ? !ethMacFilterFile.equals(info.ethMacFilterFile) : info.ethMacFilterFile != null)
            return false;
        return wifiMacFilterFile != null ? wifiMacFilterFile.equals(info.wifiMacFilterFile) : info.wifiMacFilterFile == null;

    }

    /**
     * Hashes the same seven fields equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = firmwareVersion;
        result = 31 * result + firmwareFile.hashCode();
        result = 31 * result + firmwareMd5.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (ethMacFilterFile != null ? ethMacFilterFile.hashCode() : 0);
        result = 31 * result + (wifiMacFilterFile != null ? wifiMacFilterFile.hashCode() : 0);
        result = 31 * result + (forced ? 1 : 0);
        return result;
    }
}
