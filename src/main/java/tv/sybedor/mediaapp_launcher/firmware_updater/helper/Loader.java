/*
 * Downloads update data over HTTP with a shared OkHttpClient, sending an optional User-Agent
 * header and passing every URL through a QueryDecorator first. loadFirmwareFile streams a body to
 * disk and resumes a partial file with a Range request. It checks free space before and after
 * writing and reports it to the decorator. It also reports progress to an optional listener and
 * stops early when interrupt() is called from another thread. loadFirmwareUpdatesFile and loadFile
 * read a whole body into memory, as text or as bytes.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Loader {
    private final OkHttpClient httpClient;
    private final String userAgent;
    /**
     * Written by interrupt(), possibly from another thread, and read once per chunk in the
     * download loop; volatile makes the write visible there.
     */
    private volatile boolean isInterrupted;
    /**
     * Last percent sent to the listener, reset to 0 at the start of each firmware download so the
     * listener only hears about changes.
     */
    private int loadedBytesPercent;
    private final int BUF_SIZE = 16384;

    public interface QueryDecorator {
        String addParameters(String url);
        /**
         * Receives the free byte count as a decimal string, once before and once after a firmware
         * download.
         */
        default void setFreeSpace(String freeSpace){};
    }

    public interface FirmwareLoaderListener {
        void onBytesLoad(int percent);
        default void onResumeLoad() {};
    }

    private QueryDecorator queryDecorator;
    private FirmwareLoaderListener firmwareLoaderListener;

    public Loader(OkHttpClient httpClient, String userAgent) {
        this.httpClient = httpClient;
        isInterrupted = false;
        this.userAgent = userAgent;
        // Identity decorator, so addParameters can be called without a null check until a real
        // decorator is set.
        queryDecorator = url -> url;
    }

    public void setFirmwareLoaderListener(FirmwareLoaderListener firmwareLoaderListener) {
        this.firmwareLoaderListener = firmwareLoaderListener;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator = queryDecorator;
    }

    /**
     * Takes effect only inside loadFirmwareFile, after the current chunk is written; the bytes
     * already on disk stay there, so a later call resumes from the file's length.
     */
    public void interrupt() {
        isInterrupted = true;
    }

    public void loadFirmwareFile(String urlString, File dstFile)
            throws IOException {
        if (dstFile == null) {
            throw new FileNotFoundException();
        }
        long freeSpace = getFreeSpace(dstFile.getPath());
        queryDecorator.setFreeSpace(String.valueOf(freeSpace));
        Request.Builder requestBuilder = getRequestBuilder();
        urlString = queryDecorator.addParameters(urlString);
        requestBuilder.url(urlString);
        boolean append = false;
        loadedBytesPercent = 0;
        // A missing file has length 0, so it is downloaded from the start.
        long existedFileSize = dstFile.length();

        if (existedFileSize > 0) {
            append = true;
        }
        if (append) {
            // For example, a 1000-byte partial file sends "bytes=1000-", asking only for the bytes
            // from offset 1000 on.
            requestBuilder.addHeader("Range", String.format("bytes=%d-", existedFileSize));
            if (firmwareLoaderListener != null) {
                firmwareLoaderListener.onResumeLoad();
            }
        }
        Request request = requestBuilder.build();
        Response response = httpClient.newCall(request).execute();
        // 416 Range Not Satisfiable: download the whole file again
        if (response.code() == 416) {
            response.close();
            // A fresh builder has no Range header, so this asks for the full body.
            request = getRequestBuilder()
                    .url(urlString)
                    .build();
            response = httpClient.newCall(request).execute();
            existedFileSize = 0;
            append = false;
        }
        // A server that ignores the range answers 200 with the whole file, which replaces the part.
        if (response.code() == 200) {
            existedFileSize = 0;
            append = false;
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new IOException("Unexpected result: response body is null");
        }
        // OkHttp reports -1 when the length is unknown, and that value passes the free-space check
        // below.
        long contentLength = body.contentLength();
        if (contentLength > freeSpace) {
            response.close();
            throw new IOException("do not have enough free space");
        }
        try {
            // append=true adds to the existing partial file, and false truncates it.
            OutputStream outputStream = new FileOutputStream(dstFile, append);
            try (InputStream inputStream = body.byteStream()) {
                byte[] data = new byte[BUF_SIZE];
                int count;
                // Counting starts at the bytes already on disk, so the percent covers the whole
                // file and not just this response.
                long totalLoadedBytes = existedFileSize;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);

                    if (firmwareLoaderListener != null) {
                        totalLoadedBytes += count;
                        // For example, with 1000 bytes on disk and a 3000-byte response, after
                        // reading 1500 bytes: 2500*100/4000 = 62.
                        long loadedBytesPercent = (totalLoadedBytes * 100) / (contentLength + existedFileSize);
                        // Integer division makes many chunks share one percent, so the listener
                        // gets at most one call per percent step.
                        if (loadedBytesPercent != this.loadedBytesPercent) {
                            this.loadedBytesPercent = (int)loadedBytesPercent;
                            firmwareLoaderListener.onBytesLoad(this.loadedBytesPercent);
                        }
                    }

                    if (isInterrupted) {
                        // The flag is cleared so the next download is not stopped at once.
                        isInterrupted = false;
                        break;
                    }
                }
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            response.close();
            throw new IOException("can not download file: " + e.toString());
        }
        freeSpace = getFreeSpace(dstFile.getPath());
        queryDecorator.setFreeSpace(String.valueOf(freeSpace));
    }

    /**
     * Returns the body as one string, with line breaks removed, decoded with the platform's
     * default charset.
     */
    public String loadFirmwareUpdatesFile(String urlString)
            throws  IOException, IllegalArgumentException {
        urlString = queryDecorator.addParameters(urlString);
        Request request;
        try {
            request = getRequestBuilder()
                    .url(urlString)
                    .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("unexpected url: " + e.toString());
        }
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Unexpected result: response body is null");
        }
        try (InputStream is = body.byteStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Buffers the entire body in memory, so it suits small files only.
     */
    public byte[] loadFile(String urlString)
            throws IOException, IllegalArgumentException {
        urlString = queryDecorator.addParameters(urlString);
        Request request;
        try {
            request = getRequestBuilder()
                    .url(urlString)
                    .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("unexpected url: " + e.toString());
        }
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response.toString());
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Unexpected result: response body is null");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        // Reads in 64 KiB chunks (four times BUF_SIZE).
        byte[] data = new byte[BUF_SIZE * 4];
        try (InputStream is = body.byteStream()) {
            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
        } catch (IOException e) {
            throw new IOException(e);
        }
        return buffer.toByteArray();
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder requestBuilder = new Request.Builder();
        // A null or empty agent leaves OkHttp's default User-Agent in place.
        if (userAgent != null && !"".equals(userAgent)) {
            requestBuilder.addHeader("User-Agent", this.userAgent);
        }
        return requestBuilder;
    }

    // Writes a small temporary file next to the path to query the free space there
    private long getFreeSpace(String checkedPath) {
        // The name comes from the current time in milliseconds and is appended straight to
        // checkedPath.
        String tempFileName = System.currentTimeMillis() + ".tmp";
        File tempFile = new File(checkedPath + tempFileName);
        try (FileOutputStream dstOutputStream = new FileOutputStream(tempFile)) {
            String data = " ";
            byte[] dataBytes = data.getBytes();
            dstOutputStream.write(dataBytes, 0, dataBytes.length);
        } catch (Exception e) {
        }
        // File.getFreeSpace returns the unallocated bytes of the partition named by this path, and
        // 0 if the path names no partition.
        long freeSpace = tempFile.getFreeSpace();
        tempFile.delete();
        return freeSpace;
    }
}
