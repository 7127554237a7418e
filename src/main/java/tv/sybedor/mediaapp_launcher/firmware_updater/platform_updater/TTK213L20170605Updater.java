/*
 * Binds the "ttkbox213L-20170605-hack" update method to the shared recovery install in BoxUpdater,
 * adding nothing of its own.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * Update method "ttkbox213L-20170605-hack": recovery install of the staged file.
 */
public class TTK213L20170605Updater extends BoxUpdater {

    public TTK213L20170605Updater(Context context) {
        super(context);
    }
}
