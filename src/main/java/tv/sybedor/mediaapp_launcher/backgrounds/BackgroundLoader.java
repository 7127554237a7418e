/*
 * Fetches background data over HTTP with OkHttp. Every request carries a fixed User-Agent and a
 * URL passed through UrlQueryParameters.addQuery. loadData reads a whole response into memory and
 * returns an empty array on any failure. downloadBackgrounds walks a list of images and saves each
 * pending one under a directory. It resumes partial files with a Range header, checks each file's
 * MD5 against the expected value and marks matches as downloaded. Private helpers confine file
 * names to the directory and compute the hex digest.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class BackgroundLoader implements IBackgroundLoader {

    private final static String USER_AGENT = "examplevendor:android_stb_launcher";

    private final OkHttpClient client;
    private final LogCallback logger;

    public BackgroundLoader(OkHttpClient client, LogCallback logCallback) {
        this.client = client;
        // A null callback is replaced by a no-op, so logger never needs a null check below.
        logger = logCallback == null ? new LogCallback() {
            @Override
            public void onLog(String message) {

            }
        } : logCallback;
    }

    @Override
    public byte[] loadData(String dataUrl) {
        Request httpRequest;
        // An empty array, never null, is the failure result on every early return.
        byte[] data = new byte[0];

        try {
            Request.Builder requestBuilder = getRequestBuilder();
            requestBuilder.url(UrlQueryParameters.addQuery(dataUrl));
            httpRequest = requestBuilder.build();
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.onLog("bad request: " + e);
            return data;
        }

        Response response;
        try {
            response = client.newCall(httpRequest).execute();
        } catch (IOException e) {
            return data;
        }

        ResponseBody body = response.body();
        // A non-2xx status or a missing body closes the response and yields the empty array.
        if (!response.isSuccessful() || body == null) {
            close(response);
            return data;
        }
        byte[] buf = new byte[64 * 1024];
        //read url to memory
        try (
                InputStream stream = body.byteStream();
                ByteArrayOutputStream byteArray = new ByteArrayOutputStream()
        ) {
            while (true) {
                int len = stream.read(buf);
                if (len == -1) {
                    break;
                }
                byteArray.write(buf, 0, len);
            }
            // Assigned only after the loop reaches end of stream. An IOException part way through
            // therefore leaves data empty instead of returning a truncated array.
            data = byteArray.toByteArray();
        } catch (NullPointerException | IOException e) {
        }
        return data;
    }

    @Override
    public boolean downloadBackgrounds(String filesDir, String source, List<ImgForDownloading> imgs) {
        File dir = new File(filesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        int cnt = 0;
        for (ImgForDownloading img : imgs) {
            if (img.isDownloaded()) {
                continue;
            }
            String dataUrl = source + '/' + img.getName();
            logger.onLog("try to download " + dataUrl);
            File file = new File(dir, img.getName());
            try {
                // Canonical paths catch names such as "../x" that would resolve outside dir. Such
                // names raise an exception before any request is made.
                if (!isInsideDir(dir, file)) {
                    throw new IllegalArgumentException("background name outside of folder: " + img.getName());
                }
                this.downloadBackground(dataUrl, file);
                String curMd5 = this.calculateMD5ofFile(file, logger);
                String md5 = img.getMd5();
                // A null expected hash counts as a mismatch.
                if (md5 != null && md5.equals(curMd5)) {
                    logger.onLog(img.getName() + " has right md5: ");
                    img.setDownloaded(true);
                } else {
                    logger.onLog(img.getName() + " has wrong md5: ");
                    // Deleting a file with the wrong hash makes the next attempt start from zero
                    // instead of resuming onto bad bytes.
                    file.delete();
                }
            } catch (IOException | IllegalArgumentException e) {
                logger.onLog("can't download background: " + e);
            }
        }
        for (ImgForDownloading img : imgs) {
            if (img.isDownloaded()) {
                cnt++;
            }
        }
        return cnt == imgs.size();
    }

    /**
     * A non-empty existing file triggers a resume request. Bytes are appended only when the server
     * answers with a partial response, so 200 and the retry without Range overwrite the file.
     */
    private void downloadBackground(String dataUrl, File file) throws IOException, IllegalArgumentException {
        Request httpRequest;
        Response response;
        boolean hasRange = false;
        byte[] buf = new byte[1024];
        long bytesCount = 0;
        long nextLogAt = 0;

        Request.Builder requestBuilder = getRequestBuilder();
        String url = UrlQueryParameters.addQuery(dataUrl);
        requestBuilder.url(url);
        long sz = file.length();
        if (sz > 0) {
            hasRange = true;
        }
        if (hasRange) {
            // With 1000 bytes already on disk, the header is "bytes=1000-".
            requestBuilder.addHeader("Range", String.format(Locale.US, "bytes=%d-", sz));
            logger.onLog("try to continue downloading");
        }
        httpRequest = requestBuilder.build();
        response = client.newCall(httpRequest).execute();
        // 416 means the range was not satisfiable. The request is repeated without Range, and the
        // whole file is written over the old one.
        if (response.code() == 416) {
            logger.onLog("server do not support continue downloading");
            hasRange = false;
            response.close();
            httpRequest = getRequestBuilder().url(url).build();
            response = client.newCall(httpRequest).execute();
        }
        // A server that ignores the range answers 200 with the whole file, which replaces the part.
        if (response.code() == 200) hasRange = false;
        // Any other non-2xx result, including a failed retry, closes the response and throws. The
        // caller then logs it and moves on to the next image.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected result: " + response);
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Unexpected result: response body is null");
        }
        // This is -1 when the server sends no length, which turns off the length check below. When
        // resuming, it is the length of the remaining part only.
        long contentLength = body.contentLength();
        // write response body to file, appending when resuming
        try (
                FileOutputStream fileOutput = new FileOutputStream(file, hasRange);
                InputStream stream = body.byteStream();
        ) {
            while (true) {
                int len = stream.read(buf);
                if (len == -1) {
                    break;
                }
                fileOutput.write(buf, 0, len);
                bytesCount += len;
                // Logs about every 500 KiB. The first chunk always logs, because bytesCount > 0,
                // and each log moves the threshold on by 512000.
                if (bytesCount > nextLogAt) {
                    nextLogAt += 500 * 1024;
                    logger.onLog("dlb: " + bytesCount);
                }
            }
        } catch (IOException ex) {
            throw new IOException("can not download file: " + ex);
        }
        logger.onLog(String.format(Locale.getDefault(), "contentLength: %d, bytesCounter: %d",
                contentLength, bytesCount));
        // Only the bytes of this response are compared, so a resumed download is checked against
        // the size of its remaining part.
        if (contentLength != -1 && contentLength != bytesCount) {
            throw new IOException("actual length does not match expected length");
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/files/bg2" from passing as inside
        // "/files/bg".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private Request.Builder getRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("User-Agent", USER_AGENT);
        return builder;
    }

    /**
     * Returns 32 lowercase hex characters. It returns an empty string when either argument is null
     * or reading fails.
     */
    private String calculateMD5ofFile(File file, LogCallback logger) {
        String md5 = "";
        if (file == null || logger == null) {
            return md5;
        }
        try (FileInputStream fstr = new FileInputStream(file);) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int read = 0;
            // FileInputStream returns -1 at end of file, which ends the loop.
            do {
                read = fstr.read(buf, 0, buf.length);
                if (read > 0) {
                    md.update(buf, 0, read);
                }
            } while (read > 0);

            byte[] mdBytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte aByte : mdBytes) {
                // %02x writes a negative byte as its unsigned value, so -1 becomes "ff", and it
                // pads small values, so 10 becomes "0a".
                sb.append(String.format("%02x", aByte));
            }
            md5 = sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            logger.onLog("can't calculate md5 of firmware: " + e.toString());
        }
        return md5;
    }

    /**
     * Tolerates a null or already-closed response, so it can be called on any failure path.
     */
    private void close(Response response) {
        if (response == null) {
            return;
        }
        try {
            response.close();
        } catch (IllegalStateException e) {
            // do nothing - already closed
        }
    }
}
