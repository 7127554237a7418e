/*
 * Binds the "box213" update method to the shared recovery install in BoxUpdater, adding no
 * behaviour of its own.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * Update method "box213": recovery install of the staged file.
 */
public class Box213Updater extends BoxUpdater {

    public Box213Updater(Context context) {
        super(context);
    }
}
