/*
 * Checks the device's network and clock against a time server. check computes request on an io
 * thread and returns its result to the main thread. There publish stores the result and emits it
 * through a BehaviorSubject, so a late subscriber to getResult still gets the latest value at
 * once. request tests connectivity first, then fetches the server text, rejects anything not in
 * the expected form, and compares the server time with the device clock. result and timestamp are
 * volatile because they are written and read on different threads.
 */
package tv.sybedor.mediaapp_launcher.envcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Checks the box's environment against the time server, whose answer is plain text: the Unix time
 * in seconds with an optional fraction, e.g. "1765824000.123".
 */
public class EnvCheck {
    public static final int RESULT_UNCHECKED = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_WRONG_TIME = 2;
    public static final int RESULT_NO_INTERNET = 3;
    public static final int RESULT_NO_SERVICE = 4;

    /**
     * How far the box's clock may be from the server's before it counts as wrong: one hour.
     */
    private static final long MAX_CLOCK_DIFFERENCE_MS = 60 * 60 * 1000;
    /**
     * Up to 12 integer digits and an optional fraction; the whole trimmed text must match, so a
     * sign, an exponent or extra text gives RESULT_NO_SERVICE. Twelve digits times 1000 stays far
     * below Long.MAX_VALUE.
     */
    private static final Pattern TIMESTAMP_FORMAT = Pattern.compile("\\d{1,12}(\\.\\d+)?");

    private final ConnectivityManager connectivityManager;
    private final OkHttpClient httpClient;
    private final String timestampUrl;
    private final BehaviorSubject<Integer> resultSubj;
    /**
     * Written only on the main thread, through publish.
     */
    private volatile int result = RESULT_UNCHECKED;
    /**
     * Written on the io thread in request and readable from any thread.
     */
    private volatile long timestamp = 0;

    public EnvCheck(Context context, String timestampUrl) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Its own client with OkHttp's default 10 s timeouts, so a check ends within a few
        // seconds.
        httpClient = new OkHttpClient();
        this.timestampUrl = timestampUrl;
        resultSubj = BehaviorSubject.create();
    }

    /**
     * Starts one check on the io scheduler; its result comes through getResult on the main thread.
     */
    public void check() {
        // Each call starts its own request; two calls in quick succession can finish in either
        // order, and whichever publishes last stays in result.
        Observable.fromCallable(this::request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::publish, e -> {});
    }

    public Observable<Integer> getResult() {
        return resultSubj;
    }

    /**
     * The last result, RESULT_UNCHECKED before the first one.
     */
    public int result() {
        return result;
    }

    /**
     * The server time of the last check that ended in RESULT_OK, in Unix seconds; 0 before.
     */
    public long timestamp() {
        return timestamp;
    }

    private void publish(int checkResult) {
        result = checkResult;
        resultSubj.onNext(checkResult);
    }

    private int request() {
        // Without an active, connected network, no request is made at all.
        if (!isConnected()) {
            return RESULT_NO_INTERNET;
        }
        Request request = new Request.Builder().url(timestampUrl).build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body is put down to the service, not to the internet
            // connection.
            if (!response.isSuccessful() || body == null) {
                return RESULT_NO_SERVICE;
            }
            String text = body.string().trim();
            if (!TIMESTAMP_FORMAT.matcher(text).matches()) {
                return RESULT_NO_SERVICE;
            }
            // Moves the decimal point three places and truncates the rest: "1000.5678" becomes
            // 1000567 ms.
            long serverTimeMs = new BigDecimal(text).movePointRight(3).longValue();
            // Both directions count: a clock 61 minutes ahead or behind gives RESULT_WRONG_TIME,
            // while 59 minutes passes.
            if (Math.abs(serverTimeMs - System.currentTimeMillis()) > MAX_CLOCK_DIFFERENCE_MS) {
                return RESULT_WRONG_TIME;
            }
            // Whole seconds only, so 1000567 ms is stored as 1000; it is written before RESULT_OK
            // is published, so anyone reacting to OK reads the new value.
            timestamp = serverTimeMs / 1000;
            return RESULT_OK;
        } catch (IOException e) {
            return RESULT_NO_SERVICE;
        }
    }

    private boolean isConnected() {
        // A missing ConnectivityManager is treated the same as having no connection.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
