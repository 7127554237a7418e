/*
 * Pairs a cell's icon and name views with a mutable position so it can follow the cell to another
 * row; IconLoaderListener compares that position before setting an icon.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.widget.TextView;

/**
 * The views of one application cell and the list position it shows now.
 */
public class ViewHolder {
    public final IconSwitcher icon;
    public final TextView name;
    public int position;

    public ViewHolder(IconSwitcher icon, TextView name, int position) {
        this.icon = icon;
        this.name = name;
        this.position = position;
    }
}
