/*
 * Writes each message to the Android log at info level; a null text is logged as "null".
 */
package tv.sybedor.mediaapp_launcher;

import android.util.Log;

/**
 * The launcher's log. Safe to call from any thread.
 */
public class ScreenLog {

    public static void message(String tag, String text) {
        Log.i(tag, text == null ? "null" : text);
    }
}
