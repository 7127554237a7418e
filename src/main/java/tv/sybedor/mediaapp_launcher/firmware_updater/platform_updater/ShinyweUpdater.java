/*
 * Binds the "shinywe" update method to the shared recovery install in BoxUpdater, adding no
 * behaviour of its own.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * Update method "shinywe": recovery install of the staged file.
 */
public class ShinyweUpdater extends BoxUpdater {

    public ShinyweUpdater(Context context) {
        super(context);
    }
}
