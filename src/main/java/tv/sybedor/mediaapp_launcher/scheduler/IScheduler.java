/*
 * Contract implemented elsewhere. Tasks are added or removed one at a time and started either
 * periodically or once, singly or all together.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

/**
 * Runs named tasks once or every period; register must come before any run is delivered.
 */
public interface IScheduler {
    void register();

    void unregister();

    boolean addTask(Task task);

    void startTask(Task task);

    void startAll();

    boolean removeTask(Task task);

    void startOneTime(Task task);

    void startOneTimeAll();
}
