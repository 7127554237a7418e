/*
 * Exercises StateMachine through a two-state machine whose actions and stateChanged append to one
 * log, so each test compares the log with an exact sequence. Events are posted and then delivered
 * by idling the Robolectric main looper, so postEvent queues events rather than handling them at
 * once. The tests cover events with no transition from the current state, the order of
 * stateChanged and action calls, delayed and removed events, and handling on the main thread of an
 * event posted from another thread.
 */
package tv.sybedor.mediaapp_launcher.title;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under Robolectric with the plain Application class rather than through LauncherTestCase, so
 * no launcher application is set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class StateMachineTest {

    enum State { A, B }

    enum Event { GO, STAY, BACK }

    /** Records the handled events and the state changes. */
    static class Machine extends StateMachine<State, Event> {
        final List<String> log = new ArrayList<>();

        Machine() {
            // Only these three transitions exist; BACK has a null action, so its change shows in
            // the log through stateChanged alone.
            addState(State.A, Event.GO, State.B, ev -> log.add("go"));
            addState(State.B, Event.STAY, State.B, ev -> log.add("stay"));
            addState(State.B, Event.BACK, State.A, null);
            // Setting the start state logs nothing, as the empty log in the first test shows.
            setCurrentState(State.A);
        }

        @Override
        public void stateChanged(State oldState, State newState) {
            log.add(oldState + "->" + newState);
        }
    }

    private static void idle(long ms) {
        // idleFor runs every main-looper message due within the given time, so idle(0) delivers
        // only events that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void eventWithoutTransitionIsIgnored() {
        Machine machine = new Machine();
        machine.start();
        machine.postEvent(Event.STAY);
        machine.postEvent(Event.BACK);
        idle(0);
        // State A has no row for STAY or BACK, so both are dropped and the log stays empty.
        assertEquals(List.of(), machine.log);
    }

    @Test
    public void stateChangedOnlyOnRealChange() {
        Machine machine = new Machine();
        machine.start();
        machine.postEvent(Event.GO);
        machine.postEvent(Event.STAY);
        machine.postEvent(Event.BACK);
        idle(0);
        // stateChanged runs before the action of the same transition (A->B, then go), and STAY
        // from B to B runs its action without a stateChanged call.
        assertEquals(List.of("A->B", "go", "stay", "B->A"), machine.log);
    }

    @Test
    public void delayedEventComesAfterItsDelayUnlessRemoved() {
        Machine machine = new Machine();
        machine.start();
        machine.postEventDelayed(Event.GO, 5000);
        // At 4999 ms the GO posted with a 5000 ms delay is not yet due; one more millisecond
        // delivers it.
        idle(4999);
        assertEquals(List.of(), machine.log);
        idle(1);
        assertEquals(List.of("A->B", "go"), machine.log);
        machine.postEventDelayed(Event.STAY, 5000);
        // removeEvents drops the pending STAY, so even after 10000 ms the log is unchanged.
        machine.removeEvents(Event.STAY);
        idle(10000);
        assertEquals(List.of("A->B", "go"), machine.log);
    }

    @Test
    public void eventFromAnotherThreadIsHandledOnMainThread() throws Exception {
        Machine machine = new Machine();
        List<Thread> threads = new ArrayList<>();
        // This second row for B and STAY records the handling thread, and the test reads only that
        // record.
        machine.addState(State.B, Event.STAY, State.B, ev -> threads.add(Thread.currentThread()));
        machine.start();
        machine.postEvent(Event.GO);
        // The poster thread has ended before the looper is idled, so the event is queued from
        // another thread and handled only when the main looper runs.
        Thread poster = new Thread(() -> machine.postEvent(Event.STAY));
        poster.start();
        poster.join();
        idle(0);
        // A single entry, the main looper's thread, shows that the STAY action ran once and on
        // that thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
    }
}
