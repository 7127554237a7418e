package tv.sybedor.mediaapp_launcher;

public final class BuildConfig {
    /** The factory the build is made for; KnownDevices compares it with the box's factory. */
    public static final String FACTORY_NAME = "default";
}
