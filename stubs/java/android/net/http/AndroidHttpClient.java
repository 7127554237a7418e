// Stand-in for android.net.http.AndroidHttpClient, Android's legacy HTTP client, which
// android-all 15 no longer holds. It hands requests to Apache HttpClient 4.5 and follows no
// redirects. Only plain http is registered: the https socket factory of HttpClient 4.5 reads
// verifier fields that the older org.apache.http.conn.ssl classes in android-all lack.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // No connection or socket timeout is set here, unlike the platform class, which sets both
        // to 60 seconds.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setUserAgent(userAgent)
                .disableRedirectHandling()
                .build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /**
     * Releases the connections; responses not yet read can no longer be read.
     */
    public void close() {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }
}
