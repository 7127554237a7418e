/*
 * Fetches raw bytes from a URL, possibly null, and downloads listed images into a folder,
 * reporting success.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.support.annotation.Nullable;

import java.util.List;

public interface IBackgroundLoader {

    @Nullable
    byte[] loadData(String url);

    boolean downloadBackgrounds(String to, String baseUrl, List<ImgForDownloading> names);

}
