/*
 * Immutable description of background work, built through its builder. The scheduler reads the id,
 * name, period and offset to plan runs, and calls run when one is due. Unset builder values keep
 * their defaults. A task without work can still be scheduled and does nothing when run.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

/**
 * A piece of background work with its alarm id, its unique name, and its period and offset in
 * minutes.
 */
public class Task {

    private final int id;
    private final String name;
    private final long period;
    private final long offset;
    private final Runnable taskWork;

    private Task(Builder builder) {
        id = builder.id;
        name = builder.name;
        period = builder.period;
        offset = builder.offset;
        taskWork = builder.taskWork;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getPeriod() {
        return period;
    }

    public long getOffset() {
        return offset;
    }

    public void run() {
        // A task built without taskWork is a no-op, so running it cannot fail on a null Runnable.
        if (taskWork != null) {
            taskWork.run();
        }
    }

    @Override
    public String toString() {
        // id 3, name "sync", period 60 and offset 5 print as Task{id=3, name=sync, period=60,
        // offset=5}; the work itself is left out.
        return String.format("Task{id=%s, name=%s, period=%s, offset=%s}", id, name, period, offset);
    }

    public static class Builder {
        /**
         * Unset numbers stay 0, and the name and work stay null.
         */
        private int id;
        private String name;
        private long period;
        private long offset;
        private Runnable taskWork;

        public Builder() {
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder period(long period) {
            this.period = period;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder taskWork(Runnable taskWork) {
            this.taskWork = taskWork;
            return this;
        }

        public Task build() {
            return new Task(this);
        }
    }
}
