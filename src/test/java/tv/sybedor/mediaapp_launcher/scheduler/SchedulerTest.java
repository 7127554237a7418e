/*
 * Checks that a Task built without a name is refused by every entry point of a registered
 * Scheduler: addTask returns false, and none of the start calls runs the work or leaves an alarm
 * with the AlarmManager.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.BoxHost;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;

public class SchedulerTest extends LauncherTestCase {

    @Test
    public void taskWithoutNameIsNeitherAddedNorStarted() {
        Application application = BoxHost.application();
        Scheduler scheduler = new Scheduler(application);
        scheduler.register();
        AtomicInteger runs = new AtomicInteger();
        // Everything but the name is set (id 10, period 60, work that counts its runs), so a count
        // of zero points to the missing name.
        Task unnamed = new Task.Builder().id(10).period(60).taskWork(runs::incrementAndGet).build();

        assertFalse(scheduler.addTask(unnamed));
        scheduler.startTask(unnamed);
        scheduler.startOneTime(unnamed);
        scheduler.startOneTimeAll();
        BoxHost.run(100);
        assertEquals(0, runs.get());
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // No scheduled alarm means that startTask did not schedule the 60-second period either.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
