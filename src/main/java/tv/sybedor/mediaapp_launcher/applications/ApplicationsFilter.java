/*
 * Holds a package-name filter for the app list: a white list, a black list and a flag saying
 * whether apps on neither list are shown. A filter is built either empty through the constructor
 * or from JSON text, and createFromFile reads a file into that text, falling back to an empty
 * filter on any read or parse failure. filter then applies the three settings to a list of
 * installed apps. equals, hashCode and toString cover all three settings, so two filters can be
 * compared after loading.
 */
package tv.sybedor.mediaapp_launcher.applications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsFilter {

    private static final String WHITE_LIST_KEY = "white_list";
    private static final String BLACK_LIST_KEY = "black_list";
    private static final String SHOW_OTHER_KEY = "show_other";

    private final List<String> whiteList;
    private final List<String> blackList;
    /**
     * Defaults to true, so an empty filter passes every app that has a package name.
     */
    private boolean showOther;

    public ApplicationsFilter() {
        whiteList = new ArrayList<>();
        blackList = new ArrayList<>();
        showOther = true;
    }

    /**
     * Lines are joined without separators, which is harmless for JSON; a missing file, bad JSON or
     * an absent key all yield the default filter rather than an error.
     */
    public static ApplicationsFilter createFromFile(File file) {
        try (FileReader reader = new FileReader(file);
             BufferedReader br = new BufferedReader(reader)) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            return createFromJson(text.toString());
        } catch (IOException | JSONException | NullPointerException e) {
            return new ApplicationsFilter();
        }
    }

    /**
     * All three keys are required, because org.json's getJSONArray and getBoolean throw on a
     * missing key. Any such failure is rethrown as a plain JSONException, so a partly filled
     * filter is never returned.
     */
    public static ApplicationsFilter createFromJson(String jsonString) throws JSONException {
        ApplicationsFilter filter = new ApplicationsFilter();
        JSONArray tmpArray;
        try {
            JSONObject json = new JSONObject(jsonString);
            tmpArray = json.getJSONArray(WHITE_LIST_KEY);
            if (tmpArray != null) {
                for (int i = 0; i < tmpArray.length(); i++) {
                    filter.whiteList.add(tmpArray.getString(i));
                }
            }
            tmpArray = json.getJSONArray(BLACK_LIST_KEY);
            if (tmpArray != null) {
                for (int i = 0; i < tmpArray.length(); i++) {
                    filter.blackList.add(tmpArray.getString(i));
                }
            }
            filter.showOther = json.getBoolean(SHOW_OTHER_KEY);
        } catch (JSONException | NullPointerException e) {
            throw new JSONException("json error");
        }
        return filter;
    }

    // Whitelisted apps come first; the rest (minus blacklisted) follow only when showOther is set.
    public List<InstalledApplication> filter(List<InstalledApplication> source) {
        List<InstalledApplication> filtered = new ArrayList<>();
        if (source == null) {
            return filtered;
        }
        // The first pass keeps source order, not white-list order: with white list [b, a] and
        // source [a, b, c], this pass yields [a, b].
        for (InstalledApplication app: source) {
            String pckName = app.packageName();
            if (pckName != null && whiteList.contains(pckName)) {
                filtered.add(app);
            }
        }
        if (!showOther) {
            return filtered;
        }
        // The second pass skips white-listed apps already added and black-listed ones. Continuing
        // the example with black list [c] and source [a, b, c, d], the result is [a, b, d]. Apps
        // with a null package name are never included.
        for (InstalledApplication app: source) {
            String pckName = app.packageName();
            if (pckName == null || whiteList.contains(pckName) || blackList.contains(pckName)) {
                continue;
            }
            filtered.add(app);
        }
        return filtered;
    }

    /**
     * Returns the internal list itself, so a caller that adds to it changes what filter keeps.
     */
    public List<String> getWhiteList() {
        return whiteList;
    }

    public List<String> getBlackList() {
        return blackList;
    }

    public boolean showOther() {
        return showOther;
    }

    public void setShowOther(boolean showOther) {
        this.showOther = showOther;
    }

    /**
     * Ignores showOther, so a filter with showOther false still counts as empty.
     */
    public boolean isEmpty() {
        return blackList.isEmpty() && whiteList.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationsFilter that = (ApplicationsFilter) o;

        if (showOther != that.showOther) return false;
        // List equality depends on order, so the same names in another order make two filters
        // unequal.
        if (!whiteList.equals(that.whiteList)) return false;
        return blackList.equals(that.blackList);

    }

    @Override
    public int hashCode() {
        int result = whiteList.hashCode();
        result = 31 * result + blackList.hashCode();
        result = 31 * result + (showOther ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApplicationsFilter{" +
                "whiteList=" + whiteList +
                ", blackList=" + blackList +
                ", showOther=" + showOther +
                '}';
    }
}
