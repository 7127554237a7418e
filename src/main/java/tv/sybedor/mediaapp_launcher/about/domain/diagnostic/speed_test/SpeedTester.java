/*
 * Runs the diagnostic network measurements and returns each as a TestResult built from one success
 * or failure per attempt. Lookups each run on a new thread, bounded by a FutureTask timeout, while
 * connections use Socket's own timeout. Downloads stream over HttpURLConnection, and the private
 * download helper records per-chunk and whole-file speeds. The ICancelled callback is polled
 * before every attempt and, for downloads, before every read.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

/**
 * Measures the network: name resolution, TCP connection and HTTP download. Each method makes the
 * given number of attempts, each within timeLimitMs, and stops early once cancelled says so.
 */
public class SpeedTester {
    /**
     * Largest single read; reads are shortened further so that a chunk ends exactly on chunkSize.
     */
    private static final int BUF_SIZE = 16 * 1024;

    public interface ICancelled {
        boolean isCancelled();
    }

    /**
     * Resolves host, a host name.
     */
    public TestResult measureResolveTime(String host, long timeLimitMs, int attempts, ICancelled cancelled) {
        TestResult.Builder result = new TestResult.Builder();
        for (int i = 0; i < attempts && !cancelled.isCancelled(); i++) {
            // getByName takes no timeout, so the lookup runs on its own thread and get() waits at
            // most timeLimitMs; the timer starts before the thread does, so thread start-up is
            // included.
            FutureTask<InetAddress> resolve = new FutureTask<>(() -> InetAddress.getByName(host));
            long start = System.nanoTime();
            new Thread(resolve, "speed_test_resolve").start();
            try {
                resolve.get(timeLimitMs, TimeUnit.MILLISECONDS);
                result.success(elapsedMs(start));
            } catch (Exception e) {
                // A timeout, lookup error or interrupt counts as a failure. cancel(true)
                // interrupts the thread, which is not waited for and may run on until the lookup
                // returns.
                resolve.cancel(true);
                result.failure();
            }
        }
        return result.build();
    }

    /**
     * Connects to address, "host:port" (port 80 when none is given).
     */
    public TestResult measureConnectionTime(String address, long timeLimitMs, int attempts, ICancelled cancelled) {
        TestResult.Builder result = new TestResult.Builder();
        // The last colon splits host and port: example.com:443 gives port 443, and no colon means
        // port 80.
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        for (int i = 0; i < attempts && !cancelled.isCancelled(); i++) {
            try (Socket socket = new Socket()) {
                // Parsing inside the try makes a bad port, such as "host:" or "host:x", a failed
                // attempt through NumberFormatException.
                int port = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
                // Creating the address resolves the name before the timer starts, so only
                // connect() is timed; an unresolved name then fails in connect().
                InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                long start = System.nanoTime();
                // A zero timeout would mean no limit for connect(), so it is raised to at least 1
                // ms.
                socket.connect(socketAddress, (int) Math.max(1, timeLimitMs));
                result.success(elapsedMs(start));
            } catch (IOException | IllegalArgumentException e) {
                result.failure();
            }
        }
        return result.build();
    }

    /**
     * Downloads url, timing each chunk of chunkSize bytes and the whole download. It reads at most
     * numChunks chunks; 0 reads to the end, and a chunkSize of 0 makes the whole file one chunk.
     */
    public TestResult measureDownloadSpeed(String url, long timeLimitMs, int attempts, long chunkSize,
                                           long numChunks, ICancelled cancelled) {
        TestResult.Builder result = new TestResult.Builder();
        for (int i = 0; i < attempts && !cancelled.isCancelled(); i++) {
            List<Long> chunkSpeeds = new ArrayList<>();
            long start = System.nanoTime();
            try {
                long bytes = download(url, timeLimitMs, chunkSize, numChunks, cancelled, start, chunkSpeeds);
                long nanos = System.nanoTime() - start;
                // An empty body counts as a failure, not as a zero speed.
                if (bytes == 0) {
                    throw new IOException("nothing downloaded");
                }
                result.success(TimeUnit.NANOSECONDS.toMillis(nanos))
                        .chunkSpeeds(chunkSpeeds)
                        .fileSpeed(speed(bytes, nanos));
            } catch (IOException | IllegalArgumentException e) {
                // Timeouts, cancellation, HTTP error statuses and malformed URLs all end here as
                // one failed attempt.
                result.failure();
            }
        }
        return result.build();
    }

    private long download(String url, long timeLimitMs, long chunkSize, long numChunks,
                          ICancelled cancelled, long start, List<Long> chunkSpeeds) throws IOException {
        // Without a chunk size the limit is never reached inside the loop, so the whole file
        // becomes the final chunk.
        long chunkLimit = chunkSize > 0 ? chunkSize : Long.MAX_VALUE;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout bounds one connect or one read; the total limit is checked separately after
        // each read.
        connection.setConnectTimeout((int) Math.max(1, timeLimitMs));
        connection.setReadTimeout((int) Math.max(1, timeLimitMs));
        connection.setUseCaches(false);
        try (InputStream stream = connection.getInputStream()) {
            byte[] buf = new byte[BUF_SIZE];
            long total = 0;
            long chunkBytes = 0;
            // The first chunk's time starts with the attempt, so it includes connecting and
            // waiting for the response.
            long chunkStart = start;
            int chunks = 0;
            while (numChunks <= 0 || chunks < numChunks) {
                if (cancelled.isCancelled()) {
                    throw new IOException("cancelled");
                }
                // The read is capped at what the chunk still needs: with chunkSize 20000 the reads
                // ask for 16384 and then 3616, so chunkBytes lands exactly on the limit.
                int len = stream.read(buf, 0, (int) Math.min(buf.length, chunkLimit - chunkBytes));
                if (len == -1) {
                    break;
                }
                total += len;
                chunkBytes += len;
                long now = System.nanoTime();
                // Equality is enough here because of that cap.
                if (chunkBytes == chunkLimit) {
                    chunkSpeeds.add(speed(chunkBytes, now - chunkStart));
                    chunks++;
                    chunkBytes = 0;
                    chunkStart = now;
                }
                // The limit is only checked after a read returns, so a slow read can run up to the
                // read timeout past it; going over the limit fails the attempt even after data was
                // received.
                if (TimeUnit.NANOSECONDS.toMillis(now - start) > timeLimitMs) {
                    throw new IOException("time limit exceeded");
                }
            }
            // The rest at the end of the file is a last, shorter chunk.
            if (chunkBytes > 0) {
                chunkSpeeds.add(speed(chunkBytes, System.nanoTime() - chunkStart));
            }
            return total;
        } finally {
            // disconnect() runs on every path, including exceptions.
            connection.disconnect();
        }
    }

    private static long elapsedMs(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    /**
     * Bytes per second.
     */
    private static long speed(long bytes, long nanos) {
        // 16384 bytes in 8 ms give 16384 * 1e9 / 8000000 = 2048000; the max keeps a zero duration
        // from dividing by zero.
        return (long) (bytes * 1e9 / Math.max(1, nanos));
    }
}
