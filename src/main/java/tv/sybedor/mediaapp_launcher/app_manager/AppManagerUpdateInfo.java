/*
 * Holds one app update record (package id, APK path, version code, MD5) and stores it as a single
 * JSON object in a file. saveToFile writes the output of toJsonString, and createFromFile reads it
 * back through createFromJson, so both depend on the same four key names. Instances are made only
 * through Builder, and equals and hashCode leave out the package id.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerUpdateInfo {

    private final static String JSON_PACKAGE_ID = "package_id";
    private final static String JSON_PATH_TO_APK = "path_to_apk";
    private final static String JSON_VERSION_CODE = "version_code";
    private final static String JSON_MD5 = "md5";

    private final String packageId;
    private final String pathToApk;
    private final int versionCode;
    private final String md5;

    public static AppManagerUpdateInfo createFromFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        return createFromFile(new File(filePath));
    }

    /**
     * Returns null only when file is null or reading fails, e.g. the file does not exist;
     * unreadable content still yields an object from createFromJson.
     */
    public static AppManagerUpdateInfo createFromFile(File file) {
        if (file == null) {
            return null;
        }

        AppManagerUpdateInfo result = null;
        try {
            final FileReader fr = new FileReader(file);
            try {
                final BufferedReader br = new BufferedReader(fr);
                try {
                    final StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators; JSON needs no line breaks between
                    // tokens, so the text still parses.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    result = createFromJson(sb.toString());
                }
                finally {
                    br.close();
                }
            }
            finally {
                fr.close();
            }
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Never returns null. If json is null or any key is missing or malformed, every field ends up
     * empty or 0. md5 is read last, so a failure leaves it at "", and the catch resets the rest.
     * E.g. {"package_id":"p","path_to_apk":"a","version_code":3} gives "", "", 0, "".
     */
    public static AppManagerUpdateInfo createFromJson(String json) {
        String packageId = "";
        String pathToApk = "";
        int versionCode = 0;
        String md5 = "";

        try {
            final JSONObject jsonObject = new JSONObject(json);
            packageId = jsonObject.getString(JSON_PACKAGE_ID);
            pathToApk = jsonObject.getString(JSON_PATH_TO_APK);
            versionCode = jsonObject.getInt(JSON_VERSION_CODE);
            md5 = jsonObject.getString(JSON_MD5);
        } catch (JSONException | NullPointerException e) {
            packageId = "";
            pathToApk = "";
            versionCode = 0;
        }

        return new Builder()
                .packageId(packageId)
                .pathToApk(pathToApk)
                .versionCode(versionCode)
                .md5(md5)
                .build();
    }

    /**
     * Returns "" if a put fails; saveToFile then writes an empty file.
     */
    public String toJsonString() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PACKAGE_ID, this.packageId);
            jsonObject.put(JSON_PATH_TO_APK, this.pathToApk);
            jsonObject.put(JSON_VERSION_CODE, this.versionCode);
            jsonObject.put(JSON_MD5, this.md5);
        } catch (JSONException e) {
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Overwrites any existing file and encodes the text with the platform default charset. An
     * IOException is swallowed, so the caller cannot tell whether the write happened.
     */
    public void saveToFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }

        String text = toJsonString();

        File file = new File(path);
        try {
            final FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] buffer = text.getBytes();
                fos.write(buffer, 0, buffer.length);
            }
            finally {
                fos.close();
            }
        } catch (IOException e) {
        }
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPathToApk() {
        return pathToApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5() {
        return md5;
    }

    private AppManagerUpdateInfo(final Builder builder) {
        this.packageId = builder.packageId;
        this.pathToApk = builder.pathToApk;
        this.versionCode = builder.versionCode;
        this.md5 = builder.md5;
    }

    /**
     * packageId is not compared: two records with the same path, version code and MD5 but
     * different package ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppManagerUpdateInfo that = (AppManagerUpdateInfo) o;

        if (versionCode != that.versionCode) return false;
        if (!pathToApk.equals(that.pathToApk)) return false;
        return md5.equals(that.md5);

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects get equal hashes.
        int result = pathToApk.hashCode();
        result = 31 * result + versionCode;
        result = 31 * result + md5.hashCode();
        return result;
    }

    /**
     * build does no validation; strings that were never set stay null and an unset versionCode
     * stays 0.
     */
    public final static class Builder {

        private String packageId;
        private String pathToApk;
        private int versionCode;
        private String md5;

        public Builder packageId(String val) {
            this.packageId = val;
            return this;
        }

        public Builder pathToApk(String val) {
            this.pathToApk = val;
            return this;
        }

        public Builder versionCode(int val) {
            this.versionCode = val;
            return this;
        }

        public Builder md5(String val) {
            this.md5 = val;
            return this;
        }

        public AppManagerUpdateInfo build() {
            return new AppManagerUpdateInfo(this);
        }
    }
}
