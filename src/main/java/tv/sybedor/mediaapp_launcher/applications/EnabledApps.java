/*
 * Keeps a list of enabled package names and narrows an app list to them. The list comes either
 * from the installed apps passed in or from a JSON array of strings read from a file. An empty
 * list means no restriction, so a missing or unreadable file leaves every app visible. equals and
 * hashCode compare the names in order.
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

public class EnabledApps {

    private List<String> enabledApps;

    public EnabledApps() {
        this.enabledApps = new ArrayList<>();
    }

    /**
     * Records each non-null package name once, in source order; a package that appears twice in
     * the source is stored only at its first appearance.
     */
    public EnabledApps(List<InstalledApplication> source) {
        this.enabledApps = new ArrayList<>();
        for (InstalledApplication app: source) {
            String pckName = app.packageName();
            if (pckName != null && !enabledApps.contains(pckName)) {
                enabledApps.add(pckName);
            }
        }
    }

    /**
     * A missing, unreadable or malformed file gives an empty instance, which filter treats as
     * allowing everything.
     */
    public static EnabledApps createFromFile(File file) {
        if (file == null || !file.exists()) {
            return new EnabledApps();
        }
        try (FileReader reader = new FileReader(file);
             BufferedReader br = new BufferedReader(reader)) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            return createFromJson(text.toString());
        } catch (IOException | JSONException e) {
            return new EnabledApps();
        }
    }

    /**
     * Unlike the list constructor, this keeps duplicates from the array; text that is not an
     * array, or an element that is not a string, throws JSONException.
     */
    public static EnabledApps createFromJson(String jsonString) throws JSONException {
        EnabledApps enabledApps = new EnabledApps();
        JSONArray json = new JSONArray(jsonString);
        for (int i = 0; i < json.length(); i++) {
            enabledApps.enabledApps.add(json.getString(i));
        }
        return enabledApps;
    }

    public List<InstalledApplication> filter(List<InstalledApplication> source) {
        List<InstalledApplication> filtered = new ArrayList<>();
        if (source == null || source.isEmpty()) {
            return filtered;
        }
        // Returns the caller's own list, not a copy, when no names are configured.
        if (enabledApps.isEmpty()) {
            return source;
        }
        // Keeps source order: with enabled names [b] and source [a, b, c], only b remains.
        for (InstalledApplication app: source) {
            String pckName = app.packageName();
            if (pckName != null && enabledApps.contains(pckName)) {
                filtered.add(app);
            }
        }
        return filtered;
    }

    @Override
    public String toString() {
        return enabledApps.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnabledApps that = (EnabledApps) o;

        return enabledApps.equals(that.enabledApps);
    }

    @Override
    public int hashCode() {
        return enabledApps.hashCode();
    }
}
