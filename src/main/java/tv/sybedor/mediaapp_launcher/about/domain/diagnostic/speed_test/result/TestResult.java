/*
 * Summarises the attempts of one speed test. The Builder gathers each success's time, each
 * failure, the chunk speeds and the file speeds as separate calls deliver them. build hands the
 * Builder to the private constructor, which reduces each list once to a minimum and an average,
 * plus a maximum for times. After that the object is immutable. The success count comes from the
 * recorded times only, so the speed lists may hold a different number of entries than there were
 * successful attempts.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The outcome of one speed test's attempts. Times are in milliseconds and speeds in bytes per
 * second, taken over the successful attempts; each is -1 when there is none to take.
 */
public class TestResult {
    private final int successfulAttempts;
    private final int failedAttempts;
    private final long minMs;
    private final long avgMs;
    private final long maxMs;
    private final long minChunkSpeed;
    private final long avgChunkSpeed;
    private final long minFileSpeed;
    private final long avgFileSpeed;

    private TestResult(Builder builder) {
        // One successful attempt per recorded time: three success calls and two failure calls give
        // 3 and 2, whatever was passed to chunkSpeeds or fileSpeed.
        successfulAttempts = builder.times.size();
        failedAttempts = builder.failedAttempts;
        minMs = min(builder.times);
        avgMs = avg(builder.times);
        maxMs = max(builder.times);
        minChunkSpeed = min(builder.chunkSpeeds);
        avgChunkSpeed = avg(builder.chunkSpeeds);
        minFileSpeed = min(builder.fileSpeeds);
        avgFileSpeed = avg(builder.fileSpeeds);
    }

    public int getSuccessfulAttempts() {
        return successfulAttempts;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public long getMinMs() {
        return minMs;
    }

    public long getAvgMs() {
        return avgMs;
    }

    public long getMaxMs() {
        return maxMs;
    }

    public long getMinChunkSpeed() {
        return minChunkSpeed;
    }

    public long getAvgChunkSpeed() {
        return avgChunkSpeed;
    }

    public long getMinFileSpeed() {
        return minFileSpeed;
    }

    public long getAvgFileSpeed() {
        return avgFileSpeed;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale is; times print as
        // min/avg/max and speeds as min/avg.
        return String.format(Locale.US, "ok: %d, failed: %d, ms: %d/%d/%d, chunk B/s: %d/%d, file B/s: %d/%d",
                successfulAttempts, failedAttempts, minMs, avgMs, maxMs,
                minChunkSpeed, avgChunkSpeed, minFileSpeed, avgFileSpeed);
    }

    private static long min(List<Long> values) {
        long result = -1;
        for (long value : values) {
            // -1 marks that nothing has been taken yet, so the first element always wins; [300,
            // 120, 250] goes 300, 120, 120 and gives 120.
            if (result == -1 || value < result) result = value;
        }
        return result;
    }

    private static long max(List<Long> values) {
        long result = -1;
        for (long value : values) {
            // Starting at -1 means an empty list gives -1, and a list of non-negative values
            // replaces it at its first element.
            if (value > result) result = value;
        }
        return result;
    }

    private static long avg(List<Long> values) {
        if (values.isEmpty()) return -1;
        long sum = 0;
        for (long value : values) {
            sum += value;
        }
        // Integer division drops the fraction: [100, 101] sums to 201 and gives 100.
        return sum / values.size();
    }

    /**
     * Collects the attempts one by one: each success with its time, each failure.
     */
    public static final class Builder {
        private final List<Long> times = new ArrayList<>();
        private final List<Long> chunkSpeeds = new ArrayList<>();
        private final List<Long> fileSpeeds = new ArrayList<>();
        private int failedAttempts;

        public Builder success(long timeMs) {
            times.add(timeMs);
            return this;
        }

        public Builder failure() {
            failedAttempts++;
            return this;
        }

        /**
         * Appends every element, so the chunk figures weigh each chunk equally rather than each
         * attempt: a call with three speeds counts three times as much as a call with one.
         */
        public Builder chunkSpeeds(List<Long> speeds) {
            chunkSpeeds.addAll(speeds);
            return this;
        }

        public Builder fileSpeed(long speed) {
            fileSpeeds.add(speed);
            return this;
        }

        public TestResult build() {
            return new TestResult(this);
        }
    }
}
