/*
 * Downloads two images against one checksum from the backgrounds properties. Only the image whose
 * content matches is kept and marked downloaded, and the download as a whole reports failure.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackgroundLoaderTest {
    private static final String SERVER = "http://updates.example/launcher/backgrounds";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anImageWhoseMd5DiffersIsDeletedAndTheDownloadFails() throws IOException {
        // Takes the first value of the comma-separated checksums line, the file's second line.
        // Both images use it, so the second image cannot match.
        String md5 = Files.readAllLines(new File("stubs/www/updates.example/launcher/backgrounds/backgrounds.properties")
                .toPath()).get(1).replace("checksums=", "").split(",")[0];
        ImgForDownloading right = new ImgForDownloading("server_bg_1.png", md5, false);
        ImgForDownloading wrong = new ImgForDownloading("server_bg_2.png", md5, false);
        List<ImgForDownloading> images = Arrays.asList(right, wrong);

        // Returns false because one image failed, yet the image that succeeded is kept.
        assertFalse(new BackgroundLoader(new OkHttpClient(), null).downloadBackgrounds(folder.getRoot().getPath(), SERVER, images));
        assertTrue(right.isDownloaded());
        assertFalse(wrong.isDownloaded());
        // Only the matching image remains in the folder; the mismatched file was deleted.
        assertEquals(Arrays.asList("server_bg_1.png"), Arrays.asList(folder.getRoot().list()));
    }
}
