/*
 * Runs the media app update on a box that overrides the display string to one the device list
 * doesn't match, and checks that accepting the prompt starts the system installer on the
 * downloaded apk. The launcher never shows its own silent install screen on this path.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/**
 * A box KnownDevices doesn't list, so its install method is PACKAGE_INSTALLER.
 */
public class PackageInstallerBoxTest extends LauncherTestCase {

    @Override
    protected String boxDisplay() {
        return "unlistedbox generic 20170605";
    }

    @Test
    public void mediaAppUpdateStartsTheSystemInstallerOnTheDownloadedFile() {
        MainActivity activity = UpdatePromptsTest.readyLauncher(this);
        UpdatePromptsTest.fireAlarm("MEDIAAPP_TASK");
        UpdatePromptsTest.waitFor(activity, "AskUpdateTitle: TV app update");
        BoxHost.press(activity, "ENTER");

        // The started intent must carry a content URI under the app's file provider, the apk MIME
        // type and a read grant. Without the grant, the installer activity could not open the
        // file.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("kz.telecom.tv_launcher.fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith("/Provider_stb.apk"));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The install runs outside the launcher, so neither the silent install screen nor the
        // prompt may stay on top.
        UpdatePromptsTest.waitForNo(activity, "SilentInstallText");
        UpdatePromptsTest.waitForNo(activity, "AskUpdate");
    }
}
