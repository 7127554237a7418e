/*
 * Holds one static, lock-guarded map of query parameters; the setters fill it, and addQuery
 * appends it, URL-encoded, to any URL given. Setting null removes a parameter, so absent values
 * never appear in the query.
 */
package tv.sybedor.mediaapp_launcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters the launcher appends to every server URL. Shared by all threads.
 */
public class UrlQueryParameters {
    /**
     * Insertion order is query order. Replacing a value keeps its place, while removing it and
     * setting it again moves it to the end.
     */
    private static final Map<String, String> parameters = new LinkedHashMap<>();

    public static void setFirstLaunchTime(String value) {
        set("first_launch", value);
    }

    public static void setMediaappVersion(String value) {
        set("mediaapp_version", value);
    }

    public static void setLauncherVersion(String value) {
        set("launcher_version", value);
    }

    public static void setFirmwareVersion(String value) {
        set("firmware_version", value);
    }

    public static void setStorageFreeSpace(String value) {
        set("free_space", value);
    }

    /**
     * Returns the url with the parameters set so far, or the url itself when none is set.
     */
    public static String addQuery(String url) {
        StringBuilder query = new StringBuilder();
        synchronized (parameters) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Keys are appended as they are and values are encoded, e.g. first_launch=5 and
                // free_space=a b give first_launch=5&free_space=a+b.
                query.append(query.length() == 0 ? "" : "&")
                        .append(entry.getKey()).append('=').append(encode(entry.getValue()));
            }
        }
        // A null url comes back null even when parameters are set.
        if (url == null || query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static void set(String name, String value) {
        synchronized (parameters) {
            if (value == null) {
                parameters.remove(name);
            } else {
                parameters.put(name, value);
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
