/*
 * Holds one pass/fail rule for a TestResult; it is built through the nested Builder and does not
 * change afterwards. apply() picks the result field by type and compares it with threshold.
 * isTooLong and isTooSlow also fail negative, unmeasured values. Priority, level and title are
 * only carried for the caller.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

/**
 * A rule that judges a test's result against a threshold: milliseconds for the *_MS types, a
 * number of attempts for the *_ATTEMPTS types, bytes per second for the download speeds.
 */
public class Check {

    /**
     * Each type reads one TestResult field, and the threshold's unit follows that field.
     */
    public enum Type {
        MIN_MS,
        AVG_MS,
        MAX_MS,
        SUCCESSFUL_ATTEMPTS,
        FAILED_ATTEMPTS,
        MIN_CHUNK_DOWNLOAD_SPEED,
        AVG_CHUNK_DOWNLOAD_SPEED,
        MIN_FILE_DOWNLOAD_SPEED,
        AVG_FILE_DOWNLOAD_SPEED
    }

    public enum SeverityLevel {
        ERROR,
        WARNING
    }

    private final Type type;
    private final int priority;
    private final SeverityLevel level;
    private final String title;
    private final long threshold;

    private Check(Builder builder) {
        type = builder.type;
        priority = builder.priority;
        level = builder.level;
        title = builder.title;
        threshold = builder.threshold;
    }

    public int getPriority() {
        return priority;
    }

    public SeverityLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns true when the check fails: a time above the threshold, fewer successful or more
     * failed attempts than it, a speed below it. A time or speed that was not measured fails.
     */
    public boolean apply(TestResult result) {
        // A check built without a type throws NullPointerException here, as switching on a null
        // enum does.
        switch (type) {
            case MIN_MS:
                return isTooLong(result.getMinMs());
            case AVG_MS:
                return isTooLong(result.getAvgMs());
            case MAX_MS:
                return isTooLong(result.getMaxMs());
            case SUCCESSFUL_ATTEMPTS:
                // With threshold 3, 2 successful attempts fail the check; 3 or more pass.
                return result.getSuccessfulAttempts() < threshold;
            case FAILED_ATTEMPTS:
                // Threshold 0 fails on any failed attempt.
                return result.getFailedAttempts() > threshold;
            case MIN_CHUNK_DOWNLOAD_SPEED:
                return isTooSlow(result.getMinChunkSpeed());
            case AVG_CHUNK_DOWNLOAD_SPEED:
                return isTooSlow(result.getAvgChunkSpeed());
            case MIN_FILE_DOWNLOAD_SPEED:
                return isTooSlow(result.getMinFileSpeed());
            case AVG_FILE_DOWNLOAD_SPEED:
                return isTooSlow(result.getAvgFileSpeed());
            default:
                return false;
        }
    }

    private boolean isTooLong(long ms) {
        // With threshold 100, 150 fails, 100 passes, and -1 (not measured) fails.
        return ms < 0 || ms > threshold;
    }

    private boolean isTooSlow(long bytesPerSecond) {
        // With threshold 1000000 B/s, 999999 fails and 1000000 passes; the negative test also
        // fails unmeasured speeds when the threshold itself is negative.
        return bytesPerSecond < 0 || bytesPerSecond < threshold;
    }

    /**
     * Fields that are not set keep Java defaults: null type, level and title, and priority and
     * threshold 0. build() checks none of them.
     */
    public static final class Builder {
        private Type type;
        private int priority;
        private SeverityLevel level;
        private String title;
        private long threshold;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder level(SeverityLevel level) {
            this.level = level;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder threshold(long threshold) {
            this.threshold = threshold;
            return this;
        }

        public Check build() {
            return new Check(this);
        }
    }
}
