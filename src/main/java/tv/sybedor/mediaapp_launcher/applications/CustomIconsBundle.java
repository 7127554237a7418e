/*
 * Maps app package names to replacement icons bundled in the app's assets. The constructor reads a
 * JSON config from assets once and, for each entry, loads a PNG whose file name comes from that
 * entry's value. Later lookups only read the resulting map. If the config is missing, disabled or
 * malformed, the map stays empty or holds only the entries read before the failure.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.FileUtilities;

public class CustomIconsBundle {

    private static final String CONF_FILE  = "custom_icons/custom_icons.json";
    private static final String ENABLE_JSON_KEY = "enable";
    private static final String ICONS_JSON_KEY = "icons";
    private static final String ICONS_PATH_TMPL = "custom_icons/drawable/%s.png";

    private final Context context;
    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final Map<String, Drawable> customIcons;

    public CustomIconsBundle(Context context) {
        this.context = context;
        this.customIcons = createIconMap();
    }

    public boolean hasIcon(String appPackage) {
        if (appPackage == null || customIcons.isEmpty()) {
            return false;
        }
        return customIcons.containsKey(appPackage);
    }

    public Drawable getIcon(String appPackage) {
        return appPackage == null ? null : customIcons.get(appPackage);
    }

    private Map<String, Drawable> createIconMap() {
        Map<String,Drawable> map = new HashMap<>();
        AssetManager assets = context.getAssets();
        try (InputStream iStream = assets.open(CONF_FILE)) {
            String jString = FileUtilities.inputStreamToString(iStream);
            JSONObject json = new JSONObject(jString);
            // The enable flag is required: a false value returns the empty map here, and a missing
            // key throws into the catch below, which also gives an empty map.
            if (!json.getBoolean(ENABLE_JSON_KEY)) {
                return map;
            }
            JSONObject jIconsData = json.getJSONObject(ICONS_JSON_KEY);
            Iterator<String> keysIterator = jIconsData.keys();
            while (keysIterator.hasNext()) {
                String appPackage = keysIterator.next();
                // Each value names a file, so a value "x" resolves to custom_icons/drawable/x.png.
                String drawableName = jIconsData.getString(appPackage);
                Drawable drawable = createDrawable(assets,
                        String.format(ICONS_PATH_TMPL, drawableName), drawableName);
                // Entries whose image could not be opened or decoded are skipped rather than
                // stored as null, so when hasIcon is true, getIcon returns a drawable.
                if (appPackage != null && !appPackage.isEmpty() && drawable != null) {
                    map.put(appPackage, drawable);
                }
            }
        } catch (IOException | JSONException | NullPointerException e) {
            // Entries added before the failing one are kept.
            return map;
        }
        return map;
    }

    /**
     * Returns null when the asset cannot be opened; Drawable.createFromStream also gives null when
     * the data cannot be decoded.
     */
    private Drawable createDrawable(AssetManager assets, String path, String drawableName) {
        try (InputStream iStream = assets.open(path)) {
            return Drawable.createFromStream(iStream, drawableName);
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }
}
