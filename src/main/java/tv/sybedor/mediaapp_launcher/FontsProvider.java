/*
 * Loads Lato typefaces from assets by role and caches them by asset path, so each font file is
 * loaded at most once per provider instance. Unknown roles and failed loads fall back to
 * Typeface.DEFAULT.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontsProvider {
    private AssetManager assetManager;
    /**
     * Assigns each FontType an asset path; typefaceMap caches created typefaces by that path, so
     * types sharing a path would share one Typeface.
     */
    private Map<FontType, String> fontPathMap;
    private Map<String, Typeface> typefaceMap;

    public enum FontType {
        BASE,
        BASE_THIN,
        REGULAR
    }

    public FontsProvider(Context context) {
        assetManager = context.getAssets();
        fontPathMap = new HashMap<>();
        typefaceMap = new HashMap<>();
        fontPathMap.put(FontType.BASE, "fonts/Lato_Regular.ttf");
        fontPathMap.put(FontType.BASE_THIN, "fonts/Lato-Thin.ttf");
        fontPathMap.put(FontType.REGULAR, "fonts/Lato_Medium.ttf");
    }

    public Typeface getFont(final FontType fontType) {
        if (fontPathMap.containsKey(fontType)) {
            final String assetPath = fontPathMap.get(fontType);
            final Typeface typeface;
            // A failed load is cached as DEFAULT as well, so it is never retried.
            if (typefaceMap.containsKey(assetPath)) {
                typeface = typefaceMap.get(assetPath);
            } else {
                typeface = createFont(assetManager, assetPath);
                typefaceMap.put(assetPath, typeface);
            }

            return typeface;
        }
        // Reached only for a null fontType or one absent from fontPathMap.
        return Typeface.DEFAULT;
    }

    private Typeface createFont(final AssetManager assetManager, final String assetPath) {
        Typeface font;
        if (assetPath != null && !assetPath.isEmpty()) {
            try {
                font = Typeface.createFromAsset(assetManager, assetPath);
            } catch (RuntimeException e) {
                font = Typeface.DEFAULT;
            }
        } else {
            font = Typeface.DEFAULT;
        }

        return font;
    }
}
