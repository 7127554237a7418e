/*
 * Holds a fixed interval and offset, in minutes, for each of six periodic tasks; the fields are
 * final, so every instance carries the same schedule and none can be changed at run time.
 */
package tv.sybedor.mediaapp_launcher;

/**
 * Periods and offsets of the background tasks, in minutes. Each run comes one interval plus a
 * random part of the offset after the last, so boxes started together spread their requests.
 */
public class UpdateTaskSettings {
    /**
     * 4 * 60 = 240 minutes, so the launcher updater runs four hours apart before its offset.
     */
    public final long launcherUpdaterIntervalMinutes = 4 * 60;
    public final long launcherUpdaterOffsetMinutes = 60;

    public final long mediaappUpdaterIntervalMinutes = 2 * 60;
    public final long mediaappUpdaterOffsetMinutes = 30;

    public final long firmwareUpdaterIntervalMinutes = 6 * 60;
    public final long firmwareUpdaterOffsetMinutes = 60;

    public final long backgroundUpdaterIntervalMinutes = 12 * 60;
    public final long backgroundUpdaterOffsetMinutes = 2 * 60;

    public final long speedTestUpdaterIntervalMinutes = 12 * 60;
    public final long speedTestUpdaterOffsetMinutes = 60;

    public final long appFilterUpdaterIntervalMinutes = 60;
    public final long appFilterUpdaterOffsetMinutes = 15;
}
