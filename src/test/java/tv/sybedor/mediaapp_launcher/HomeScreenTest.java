package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HomeScreenTest extends LauncherTestCase {

    @Test
    public void titleBecomesReadyAfterTheEnvironmentCheck() {
        BoxHost.installPackage("kz.telecom.tv_stb", 100);
        MainActivity activity = startLauncher().get();
        BoxHost.run(7000);
        String screen = screen(activity);
        assertTrue(screen, screen.contains("SubtitleText: Press OK to watch TV"));
        assertTrue(screen, screen.contains("ApplicationsButton: Applications"));
    }
}
