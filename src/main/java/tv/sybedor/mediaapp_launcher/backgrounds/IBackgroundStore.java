/*
 * Declares what a background store offers: the switch period, an update check, and a random image
 * fetched either directly or through a listener.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.graphics.drawable.Drawable;

public interface IBackgroundStore {
    /**
     * Seconds between two background switches.
     */
    float getSwitchPeriod();

    void checkUpdate();

    Drawable getRandomImg();

    /**
     * Gives the listener a random image on the main thread.
     */
    void getRandomImgAsync(BackgroundStore.IDrawableListener listener);
}
