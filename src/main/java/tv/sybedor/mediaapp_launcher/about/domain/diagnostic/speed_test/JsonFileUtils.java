/*
 * Writes a string to a file and reads a whole file back as one string. Every failure is turned
 * into a silent no-op or an empty result. The content is handled as raw text and is never parsed.
 * The two loadStrFromFile overloads use the same line-by-line read loop; one takes a path and the
 * other a File.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class JsonFileUtils {

    private static final String TAG = JsonFileUtils.class.getName();

    /**
     * Replaces the file's contents rather than appending. A null or empty path does nothing, and
     * null content writes an empty file. The IOException is swallowed, so callers cannot tell
     * whether the write succeeded. getBytes uses the platform default charset.
     */
    public static void saveToFile(String path, String content) {
        if (path == null || path.isEmpty()) {
            return;
        }
        if (content == null) {
            content = "";
        }

        File file = new File(path);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes());
        } catch (IOException e) {
        }
    }

    /**
     * Returns an empty string for a null or empty path or a missing file. It also returns an empty
     * string on a read error, because content is only assigned after the loop finishes.
     */
    public static String loadStrFromFile(String path) {
        String content = "";
        if (path == null || path.isEmpty()) {
            return content;
        }

        File file = new File(path);
        if (!file.exists()) {
            return content;
        }

        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufRead = new BufferedReader(fileReader)) {

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators and nothing adds them back, so a file holding "a\nb"
            // loads as "ab".
            while ((line = bufRead.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();

        } catch (IOException e) {
        }

        return content;
    }

    /**
     * Behaves like the path overload, but starts from a File and treats null like a missing file.
     */
    public static String loadStrFromFile(File file) {
        String content = "";
        if (file == null || !file.exists()) {
            return content;
        }

        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufRead = new BufferedReader(fileReader)) {

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufRead.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();

        } catch (IOException e) {
        }

        return content;
    }
}
