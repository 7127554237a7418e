/*
 * Holds one configured speed test, made through the nested Builder and read through getters. Its
 * attempts, time limit, chunk size and chunk count match the arguments that SpeedTester's measure
 * methods take, and its checks judge the result. The group ties the test to a TestGroup id, which
 * TestsCache.getTestsByGroup matches.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.List;

/**
 * One speed test of the configuration: what to measure, how often and which checks judge it.
 * timeLimit is in milliseconds, chunkSize in bytes.
 */
public class TestParameters {
    private final String id;
    private final TestType type;
    private final String title;
    private final String group;
    private final String resource;
    private final int attempts;
    private final long timeLimit;
    /**
     * 0 or less makes SpeedTester treat the whole download as one chunk.
     */
    private final long chunkSize;
    /**
     * 0 or less makes SpeedTester read to the end of the file.
     */
    private final long numChunks;
    /**
     * The list is kept as given, not copied, so changes made to it after build() show through
     * getCheckList().
     */
    private final List<Check> checkList;

    private TestParameters(Builder builder) {
        id = builder.id;
        type = builder.type;
        title = builder.title;
        group = builder.group;
        resource = builder.resource;
        attempts = builder.attempts;
        timeLimit = builder.timeLimit;
        chunkSize = builder.chunkSize;
        numChunks = builder.numChunks;
        checkList = builder.checkList;
    }

    public TestType getType() {
        return type;
    }

    public String getGroup() {
        return group;
    }

    public String getResource() {
        return resource;
    }

    public int getAttempts() {
        return attempts;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public long getNumChunks() {
        return numChunks;
    }

    public List<Check> getCheckList() {
        return checkList;
    }

    /**
     * Fields that are not set stay null or 0, and build() validates nothing; a null group makes
     * TestsCache.getTestsByGroup throw when it calls equals on it.
     */
    public static final class Builder {
        private String id;
        private TestType type;
        private String title;
        private String group;
        private String resource;
        private int attempts;
        private long timeLimit;
        private long chunkSize;
        private long numChunks;
        private List<Check> checkList;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(TestType type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder resource(String resource) {
            this.resource = resource;
            return this;
        }

        public Builder attempts(int attempts) {
            this.attempts = attempts;
            return this;
        }

        public Builder timeLimit(long timeLimit) {
            this.timeLimit = timeLimit;
            return this;
        }

        public Builder chunkSize(long chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        public Builder numChunks(long numChunks) {
            this.numChunks = numChunks;
            return this;
        }

        public Builder checkList(List<Check> checkList) {
            this.checkList = checkList;
            return this;
        }

        public TestParameters build() {
            return new TestParameters(this);
        }
    }
}
