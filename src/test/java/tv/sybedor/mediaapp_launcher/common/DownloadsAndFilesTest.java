/*
 * Checks two file paths of the launcher: a download into a file that already holds bytes, and a
 * save-then-load round trip of text. Both work in the application's files directory from BoxHost.
 */
package tv.sybedor.mediaapp_launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;

public class DownloadsAndFilesTest extends LauncherTestCase {

    @Test
    public void resumedDownloadThatTheServerAnswersWholeReplacesThePart() throws IOException {
        File file = new File(BoxHost.application().getFilesDir(), "timestamp");
        // These seven bytes must not survive the download: the assertion's pattern of digits, a
        // dot and digits cannot match a body that still begins with "partial".
        Files.write(file.toPath(), "partial".getBytes("UTF-8"));
        // The time server computes /timestamp, so it answers a range request with 200 and the whole body.
        new BaseLoader(new OkHttpClient(), null).loadDataToFile("http://updates.example/timestamp", file);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").matches("\\d+\\.\\d+"));
    }

    @Test
    public void savedTextIsLoadedWhole() {
        Application application = BoxHost.application();
        // Two-byte characters after one of one byte, so one of them spans bytes 1023 and 1024.
        String text = "a" + new String(new char[600]).replace('\0', 'ж');
        assertTrue(FileUtilities.saveFile(application, "text.txt", text));
        // Comparing the whole string catches both a lost tail and a character broken apart where
        // the two bytes fall on either side of that boundary.
        assertEquals(text, FileUtilities.loadFile(application, "text.txt"));
    }
}
