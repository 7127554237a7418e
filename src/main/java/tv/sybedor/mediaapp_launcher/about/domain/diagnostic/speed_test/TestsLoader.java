/*
 * Fetches the speed-test configuration JSON synchronously with OkHttp, adding the launcher's
 * current query parameters and a fixed User-Agent to each request.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

/**
 * Downloads the speed tests' configuration from the launcher's update server.
 */
public class TestsLoader implements ITestsLoader {
    private static final String TESTS_URL = "http://launcher-updates.example/launcher/speed_tests.json";
    private static final String USER_AGENT = "lifestream:android_stb_launcher";

    private final OkHttpClient client;

    public TestsLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public String loadParameters() throws IOException {
        // addQuery runs on every call, so the request carries the parameter values of that moment.
        Request request = new Request.Builder()
                .url(UrlQueryParameters.addQuery(TESTS_URL))
                .addHeader("User-Agent", USER_AGENT)
                .build();
        // execute() blocks the calling thread; try-with-resources closes the response whether the
        // body is read or an exception is thrown.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body becomes an IOException, as ITestsLoader requires.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Unexpected result: " + response);
            }
            // string() reads the whole body into memory.
            return body.string();
        }
    }
}
