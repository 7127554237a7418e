/*
 * Supplies the default time zone's ID and a once-a-second stream of the current time, formatted as
 * hours:minutes:seconds day.month.year.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The box's time zone and its current time.
 */
public class TimeParameters {
    private static final String TIME_FORMAT = "HH:mm:ss dd.MM.yyyy";

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The current time at once and then every second, on the main thread.
     */
    public Observable<String> getCurrentTime() {
        // The interval never completes, so the subscriber must dispose of it. Each tick builds a
        // new formatter, which uses the default time zone.
        return Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(tick -> new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()));
    }
}
