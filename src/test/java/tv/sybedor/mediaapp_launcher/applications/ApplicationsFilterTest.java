/*
 * Builds a filter from JSON lists and applies it to four installed apps, a to d, comparing the
 * package names it returns in order.
 */
package tv.sybedor.mediaapp_launcher.applications;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class ApplicationsFilterTest {

    @Test
    public void whiteListedAppsComeFirstBlackListedOnesAreHiddenAndShowOtherKeepsTheRest() throws JSONException {
        String lists = "{\"white_list\": [\"d\", \"c\"], \"black_list\": [\"a\", \"c\"], \"show_other\": ";
        // White-listed apps come first in installed order (c before d, although the list says d,
        // c). c stays although it is also black-listed, a is hidden, and b is kept only when
        // show_other is true.
        assertEquals(Arrays.asList("c", "d", "b"), filtered(lists + "true}"));
        assertEquals(Arrays.asList("c", "d"), filtered(lists + "false}"));
    }

    private static List<String> filtered(String json) throws JSONException {
        List<InstalledApplication> installed = new ArrayList<>();
        for (String packageName : new String[]{"a", "b", "c", "d"}) {
            InstalledApplication app = new InstalledApplication();
            app.setPackageName(packageName);
            installed.add(app);
        }
        List<String> names = new ArrayList<>();
        for (InstalledApplication app : ApplicationsFilter.createFromJson(json).filter(installed)) {
            names.add(app.packageName());
        }
        return names;
    }
}
