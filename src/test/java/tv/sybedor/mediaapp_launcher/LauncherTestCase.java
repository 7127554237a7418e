/*
 * Base class for the launcher's Robolectric tests: it runs them on a landscape television
 * configuration, gives the box its identity before each test, and starts MainActivity through the
 * HOME intent the manifest resolves. Tests change served files through serve and serveSigned. keep
 * backs up each file once, before its first change, and restoreServedFiles puts it back or deletes
 * it after the test. The router is detached after each test so that background work still running
 * cannot reach the next test's screens.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import tv.sybedor.signature_tool.SignatureTool;

/**
 * A box as the host plays it (see BoxHost), with the stand-in servers' files at hand: a served file a
 * test changes is put back after it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class LauncherTestCase {
    /**
     * The Build.DISPLAY the box reports, unless a subclass overrides boxDisplay().
     */
    protected static final String BOX_DISPLAY = "ttkbox213L sunchip 20170605";
    private static final File WWW = new File("stubs/www");
    /**
     * Maps each changed served file to its backup, or to null if the file did not exist; insertion
     * order keeps the restores in the order of the changes.
     */
    private final Map<File, File> changedFiles = new LinkedHashMap<>();
    /**
     * Set by startLauncher; stays null in tests that never start the launcher, and the detach is
     * then skipped.
     */
    private LauncherApp launcherApp;

    @Before
    public void setUpBox() {
        BoxHost.identity("Lifestream", boxDisplay());
    }

    /** The box's Build.DISPLAY; a test class may give another box. */
    protected String boxDisplay() {
        return BOX_DISPLAY;
    }

    /**
     * FragmentViewManager is process-wide: the commands this test's background work still sends
     * after it ends must not reach the next test's screens.
     */
    @After
    public void detachRouter() {
        if (launcherApp != null) {
            launcherApp.getRouter().detach();
        }
    }

    @After
    public void restoreServedFiles() throws IOException {
        for (Map.Entry<File, File> entry : changedFiles.entrySet()) {
            // A file the test created is deleted, and a changed one is replaced by its backup.
            if (entry.getValue() == null) {
                Files.deleteIfExists(entry.getKey().toPath());
            } else {
                Files.move(entry.getValue().toPath(), entry.getKey().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Creates LauncherApp and starts the HOME activity as the manifest declares it. */
    protected ActivityController<MainActivity> startLauncher() {
        Application application = BoxHost.application();
        launcherApp = (LauncherApp) application;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Resolves the component the package manager gives for HOME, so the activity is started as
        // the manifest declares it.
        home.setComponent(application.getPackageManager().resolveActivity(home, 0).activityInfo.getComponentName());
        // setup() takes the activity through create, start and resume, and the controller is
        // returned so tests can send new intents.
        return Robolectric.buildActivity(MainActivity.class, home).setup();
    }

    /** A served file: host and path as in its URL, e.g. served("updates.example", "timestamp"). */
    protected static File served(String host, String path) {
        return new File(WWW, host + "/" + path);
    }

    /** Changes a served file until the test ends. */
    protected void serve(File file, String content) throws IOException {
        // The backup is taken before writing, so the file's first content is the one restored.
        keep(file);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /** Changes a served file and signs it with the stand-in key, until the test ends. */
    protected void serveSigned(File file, String content) throws IOException {
        serve(file, content);
        // The signature goes beside the file with a .sig suffix and is backed up too, then written
        // by SignatureTool with the key under stubs/keys.
        File signature = new File(file.getPath() + ".sig");
        keep(signature);
        SignatureTool.main(new String[]{"sign", file.getPath(), "stubs/keys/kaztelekom_private.der",
                signature.getPath()});
    }

    private void keep(File file) throws IOException {
        // A file changed twice keeps its first backup, so the restore gives the content from
        // before the test.
        if (changedFiles.containsKey(file)) {
            return;
        }
        File backup = null;
        if (file.exists()) {
            backup = File.createTempFile("served", ".bak");
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        changedFiles.put(file, backup);
    }

    /** Lets the box run until done holds, for at most ten seconds. */
    protected static void runUntil(BooleanSupplier done) {
        // 100 runs of 100 ms set the ten-second limit; the loop returns early once done holds and
        // does not fail when time runs out.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            BoxHost.run(100);
        }
    }

    protected static String screen(Activity activity) {
        // Joins the view texts with newlines, so tests can match adjacent entries such as a title
        // followed by its value.
        return String.join("\n", BoxHost.texts(activity));
    }
}
