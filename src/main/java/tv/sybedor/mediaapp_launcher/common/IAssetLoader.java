/*
 * Declares asset lookups by name or path; drawables and byte data may come back null, while string
 * data and asset lists are declared non-null.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface IAssetLoader
{
    @Nullable
    Drawable createDrawable(String name);

    @Nullable
    byte[] getByteData(String name);

    @NonNull
    String getStringData(String name);

    @NonNull
    String[] getListAssets(String path);
}
