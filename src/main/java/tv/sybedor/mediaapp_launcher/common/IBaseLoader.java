/*
 * Declares a loader for named data, free-space and MD5 helpers, and a logger hook; loadData may
 * return null, and loadDataToFile reports failure by throwing.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public interface IBaseLoader
{
    void setLogger(LogCallback logger);
    @Nullable
    byte[] loadData(String name);
    long checkFreeSpace(String path);
    String calculateMD5(String path);
    String calculateMD5(File file);
    void loadDataToFile(String name, File pathTo) throws IOException, IllegalArgumentException;

}
