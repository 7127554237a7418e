/*
 * Mutable record of one package: name, label, icon and version fields, read through name-style
 * accessors and filled by setters. A field never set stays null or 0; AppManagerLocalInfo, for
 * one, fills only the package name and version fields.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

/**
 * One installed package as the launcher lists it.
 */
public class InstalledApplication {
    private String packageName;
    private String label;
    private Drawable icon;
    /**
     * 0 until setVersionCode is called.
     */
    private int versionCode;
    private String versionName;

    public String packageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String label() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable icon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int versionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String versionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
