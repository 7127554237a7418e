/*
 * Downloads a text file over HTTP with OkHttp and passes it line by line to a callback, stopping
 * once the callback returns true. Before the request, the URL goes through a replaceable
 * QueryDecorator, and a User-Agent header is added when one is configured. Bad arguments or URLs
 * surface as IllegalArgumentException, while HTTP errors and read failures surface as IOException.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MacFilterLoader
{
    private final OkHttpClient httpClient;
    private final String userAgent;

    private QueryDecorator queryDecorator;

    public MacFilterLoader(OkHttpClient httpClient, String userAgent)
    {
        this.httpClient = httpClient;
        this.userAgent = userAgent;
        // The default decorator returns the URL unchanged.
        this.queryDecorator = (String url) -> url;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator)
    {
        this.queryDecorator = queryDecorator;
    }

    public void loadMacFilterFile(String url, MacFilterLoader.LoadedLineCallback callback)
            throws IOException, IllegalArgumentException
    {
        if (url == null || url.isEmpty() || callback == null)
        {
            throw new IllegalArgumentException("one of the parameters is null or empty");
        }
        final String decoratedUrl = queryDecorator.addParameters(url);
        final Request request;
        try
        {
            request = getRequestBuilder().url(decoratedUrl).build();
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            // OkHttp rejects a malformed URL with IllegalArgumentException, and a null from the
            // decorator ends up here too; both are rethrown as IllegalArgumentException so callers
            // handle a single type.
            throw new IllegalArgumentException("unexpected url: " + e.toString());
        }
        // execute() is synchronous and blocks the calling thread until the response arrives.
        final Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful())
        {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        final ResponseBody body = response.body();
        if (body == null)
        {
            throw new IOException("Unexpected result: response body is null");
        }
        String line;
        // Both streams are closed by try-with-resources, which also closes the response body. The
        // reader uses the platform default charset.
        try (InputStream is = body.byteStream();
             BufferedReader in = new BufferedReader(new InputStreamReader(is)))
        {
            while ((line = in.readLine()) != null)
            {
                if (callback.onLineLoad(line))
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            throw new IOException(e);
        }
    }

    private Request.Builder getRequestBuilder()
    {
        Request.Builder builder = new Request.Builder();
        if (userAgent != null && !"".equals(userAgent))
        {
            builder.addHeader("User-Agent", userAgent);
        }
        return builder;
    }

    public interface QueryDecorator
    {
        String addParameters(String url);

        /**
         * No-op default, so a decorator that ignores free space only needs to implement
         * addParameters.
         */
        default void setFreeSpace(String freeSpace)
        {
        }
    }

    public interface LoadedLineCallback
    {
        boolean onLineLoad(String line);
    }
}
