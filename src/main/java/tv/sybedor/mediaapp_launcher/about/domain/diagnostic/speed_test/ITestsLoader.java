/*
 * Fetches the speed tests' configuration JSON from wherever an implementation keeps it.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;

public interface ITestsLoader {
    /**
     * Returns the tests' configuration JSON; throws when it can't be downloaded.
     */
    String loadParameters() throws IOException;
}
