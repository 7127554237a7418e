/*
 * Describes one listed image by name and md5, plus a mutable downloaded flag. Identity ignores the
 * flag, so a downloaded image and its not-yet-downloaded twin are equal and hash alike, and a set
 * keeps only one of them.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

/**
 * An image the properties file lists: its name, its md5 and whether it is downloaded. Two are
 * equal when name and md5 are.
 */
public class ImgForDownloading {
    private final String name;
    private final String md5;
    private boolean downloaded;

    public ImgForDownloading(String name, String md5, boolean downloaded) {
        this.name = name;
        this.md5 = md5;
        this.downloaded = downloaded;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImgForDownloading)) return false;
        ImgForDownloading other = (ImgForDownloading) o;
        return name.equals(other.name) && md5.equals(other.md5);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal images always give the same hash.
        return 31 * name.hashCode() + md5.hashCode();
    }
}
