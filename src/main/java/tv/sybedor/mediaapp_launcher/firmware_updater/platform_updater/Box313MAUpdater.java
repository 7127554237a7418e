/*
 * Binds the "box313ma" update method to the shared recovery install in BoxUpdater, adding no
 * behaviour of its own.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * Update method "box313ma": recovery install of the staged file.
 */
public class Box313MAUpdater extends BoxUpdater {

    public Box313MAUpdater(Context context) {
        super(context);
    }
}
