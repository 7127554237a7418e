/*
 * Robolectric tests of the home screen background: the bottom image starts with a bundled
 * placeholder, and after the backgrounds task downloads images, the next switch shows a served
 * one. The width of the shown bitmap tells the two apart. A properties file whose signature no
 * longer matches must leave both the image and the files directory unchanged.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import kz.telecom.tv_launcher.R;

import org.junit.Test;

public class BackgroundTest extends LauncherTestCase {
    /** The widths of the bundled placeholders and of the served images. */
    private static final int BUNDLED_WIDTH = 64;
    private static final int SERVED_WIDTH = 320;

    @Test
    public void backgroundsTaskDownloadsImagesThatTheNextSwitchShows() {
        MainActivity activity = startLauncher().get();
        // Before any download, the bundled image is shown.
        assertEquals(BUNDLED_WIDTH, shownWidth(activity));

        // The task gets 1.5 s to fetch the properties and images before the switch period passes.
        AboutTest.fireTask("BACKGROUNDS_TASK");
        BoxHost.run(1500);
        nextSwitch();
        assertEquals(SERVED_WIDTH, shownWidth(activity));
    }

    @Test
    public void propertiesWithABadSignatureChangeNothing() throws IOException {
        File properties = served("updates.example", "launcher/backgrounds/backgrounds.properties");
        // The period is changed without signing again, so the saved signature no longer matches
        // the properties.
        serve(properties, new String(Files.readAllBytes(properties.toPath()), "UTF-8")
                .replace("switch_period=10", "switch_period=20"));
        MainActivity activity = startLauncher().get();

        AboutTest.fireTask("BACKGROUNDS_TASK");
        BoxHost.run(1500);
        nextSwitch();
        assertEquals(BUNDLED_WIDTH, shownWidth(activity));
        // Nothing is saved when the signature check fails.
        assertFalse(new File(activity.getFilesDir(), "backgrounds").exists());
    }

    /** Lets the switch period (10 s) pass on the host's clock and the new image arrive. */
    private static void nextSwitch() {
        // Idling the main looper for 10 s fires the switch due then; the extra run lets the new
        // image reach the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        BoxHost.run(300);
    }

    private static int shownWidth(MainActivity activity) {
        ImageView bottom = activity.findViewById(R.id.BgBottom);
        // Assumes the bottom view holds a BitmapDrawable; any other drawable throws
        // ClassCastException and fails the test.
        return ((BitmapDrawable) bottom.getDrawable()).getBitmap().getWidth();
    }
}
