/*
 * Keeps named tasks in memory and runs them when its own broadcast arrives: a direct broadcast
 * gives a one-time run, and an AlarmManager alarm gives a periodic run. register must be called
 * before any broadcast can reach onReceive. A task must first be added with addTask, because
 * startTask and startOneTime look it up by name and do nothing otherwise. Each periodic run arms
 * its next alarm from onReceive, so the chain goes on only while the receiver stays registered and
 * the task stays in the map.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class Scheduler extends BroadcastReceiver implements IScheduler {

    private static final String TAG = Scheduler.class.getCanonicalName();
    private static final String TASK_NAME_KEY = "task_name";
    private static final String ACTION_TYPE_KEY = "action_type";
    private static final String SCHEDULER_ACTION = "scheduler_action";
    private static final String ONE_TIME_TYPE = "one_time";
    private static final String PERIODIC_TYPE = "periodic";

    private final Context context;
    /**
     * Keyed by task name; the name is the only thing checked for duplicates.
     */
    private final Map<String, Task> tasks;
    private final LogCallback logger;
    private final Random random;

    public Scheduler(Context context) {
        this.context = context;
        tasks = new HashMap<>();
        logger = message -> ScreenLog.message("Scheduler", message);
        random = new Random();
    }

    @Override public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCHEDULER_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both the one-time intent and the alarm intent set this app's package, so they still
            // reach a receiver registered as not exported.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public boolean addTask(Task task) {
        if (!isValidTask(task)) {
            return false;
        }
        String name = task.getName();
        // A second task with the same name is refused and the existing task is kept.
        if (tasks.containsKey(name)) {
            return false;
        }
        tasks.put(name, task);
        logger.onLog(String.format("add task: %s", task));
        return true;
    }


    @Override
    public void startTask(Task task) {
        if (!isValidTask(task)) {

            return;
        }
        String name = task.getName();
        if (!tasks.containsKey(name)) {

            return;
        }
        // Only the first alarm is armed here; onReceive arms each later one. Starting the same
        // task again replaces its pending alarm instead of adding a second one.
        startPeriodic(context, task);
    }

    @Override
    public void startAll() {
        for (Task task : tasks.values()) {
            startTask(task);
        }
    }


    @Override
    public boolean removeTask(Task task) {
        if (!isValidTask(task)) {
            return false;
        }
        String name = task.getName();
        if (!tasks.containsKey(name)) {
            return false;
        }
        // An alarm already set still fires, but onReceive then finds no task under this name and
        // returns without rescheduling, which ends the periodic chain.
        tasks.remove(name);
        logger.onLog(String.format("remove task: %s", task));
        return true;
    }

    @Override
    public void startOneTime(Task task) {
        if (!isValidTask(task)) {

            return;
        }
        String name = task.getName();
        if (!tasks.containsKey(name)) {

            return;
        }
        // The broadcast is delivered asynchronously, so the task runs later in onReceive, not
        // during this call.
        startOneTime(name);
    }

    @Override
    public void startOneTimeAll() {
        for (Task task : tasks.values()) {
            startOneTime(task);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.onLog("updaterController. onReceive");
        if (intent == null) {
            return;
        }
        String taskName = intent.getStringExtra(TASK_NAME_KEY);
        if (taskName == null || "".equals(taskName)) {
            return;
        }
        if (!tasks.containsKey(taskName)) {
            return;
        }
        String actionType = intent.getStringExtra(ACTION_TYPE_KEY);
        Task task = tasks.get(taskName);
        logger.onLog(String.format("task: %s type: %s time:%s", task, actionType, System.currentTimeMillis()));
        // While offline the run is dropped; a periodic task still gets its next alarm below.
        if (isConnected()) {
            task.run();
        }
        // One-time broadcasts carry ONE_TIME_TYPE and never reschedule; only alarm-fired intents
        // keep the chain going.
        if (PERIODIC_TYPE.equals(actionType)) {
            startPeriodic(context, task);
        }
    }

    private boolean isConnected() {
        ConnectivityManager cm
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private void startPeriodic(Context context, Task task) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Period and offset are in minutes; a random part of the offset spreads the runs
        long period = task.getPeriod();
        long offset = task.getOffset();
        if (offset > 0) {
            // The remainder's size is always below offset. With period 60 and offset 10,
            // nextLong() % 10 falls in -9..9, and abs turns that into 0..9, so the delay is 60 to
            // 69 minutes.
            period += Math.abs((random.nextLong() % offset));
        }
        logger.onLog(String.format("task: %s, interval: %s", task.getName(), period));
        PendingIntent alarmIntent = intentForPeriodicUpdate(context, task.getName(), task.getId());
        // ELAPSED_REALTIME does not wake a sleeping device, so the alarm is delivered once the
        // device is next awake.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + period * 60 * 1000,
                alarmIntent
        );
    }

    private void startOneTime(String taskName) {
        Intent intent = new Intent(SCHEDULER_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(TASK_NAME_KEY, taskName);
        intent.putExtra(ACTION_TYPE_KEY, ONE_TIME_TYPE);
        context.sendBroadcast(intent);
    }

    private PendingIntent intentForPeriodicUpdate(Context context, String taskName, int taskId) {
        Intent intent = new Intent();
        intent.setAction(SCHEDULER_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(TASK_NAME_KEY, taskName);
        intent.putExtra(ACTION_TYPE_KEY, PERIODIC_TYPE);
        // The task id is the request code. FLAG_UPDATE_CURRENT writes the new extras into an
        // existing matching PendingIntent instead of keeping the old ones.
        return PendingIntent.getBroadcast(context, taskId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean isValidTask(Task task) {
        if (task == null) {
            return false;
        }
        String name = task.getName();
        // Null and empty names are both invalid, so every public method quietly ignores such
        // tasks.
        return name != null && !"".equals(name);
    }
}
