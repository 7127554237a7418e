/*
 * Remembers the position a load was started for and compares it with the holder's current position
 * when the icon arrives, so icons for a cell that now shows another row are dropped.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

/**
 * Shows an icon loaded for a list position, unless the cell has been reused for another one.
 */
public class IconLoaderListener {
    private final ViewHolder holder;
    private final int position;

    public IconLoaderListener(ViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    public void showIcon(Drawable icon) {
        if (holder.position == position) {
            holder.icon.setIcon(icon);
        }
    }
}
