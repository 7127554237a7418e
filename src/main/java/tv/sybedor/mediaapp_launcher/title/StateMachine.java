/*
 * Events travel from postEvent into a main-thread Handler, whose callback passes each one to
 * handleEvent. There the current state and the event pick a Transition. The state moves first,
 * then stateChanged and the transition's handler run. The table and currentState are plain fields
 * read on the main thread without locking. Subclasses override stateChanged to observe moves
 * between states.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A table of transitions (state, event) → (new state, handler). Events posted from any thread are
 * handled one at a time on the main thread; an event with no transition from the current state is
 * ignored.
 */
public class StateMachine<S, E> {
    /**
     * Every message this machine posts uses this code, so stop can drop all of them.
     * removeMessages matches only this Handler's messages, so nothing else on the shared main
     * looper is touched.
     */
    private static final int WHAT_EVENT = 1;

    private static class Transition<S, E> {
        final S to;
        final IEventHandler<E> handler;

        Transition(S to, IEventHandler<E> handler) {
            this.to = to;
            this.handler = handler;
        }
    }

    /**
     * The outer key is the from-state and the inner key is the event. HashMap accepts null keys,
     * so a null state or a null event can have transitions too.
     */
    private final Map<S, Map<E, Transition<S, E>>> transitions = new HashMap<>();
    private final Handler handler;
    private S currentState;

    @SuppressWarnings("unchecked")
    public StateMachine() {
        // The callback returns true to mark the message handled. The cast is unchecked because
        // msg.obj is only an Object, but postEventDelayed is the only place that puts events
        // there.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            handleEvent((E) msg.obj);
            return true;
        });
    }

    /**
     * Sets the state without a transition, so stateChanged is not called.
     */
    public void setCurrentState(S state) {
        currentState = state;
    }

    /**
     * The handler may be null: the transition then only changes the state.
     */
    public void addState(S from, E event, S to, IEventHandler<E> eventHandler) {
        Map<E, Transition<S, E>> fromState = transitions.get(from);
        if (fromState == null) {
            fromState = new HashMap<>();
            transitions.put(from, fromState);
        }
        // A second addState for the same state and event replaces the first.
        fromState.put(event, new Transition<>(to, eventHandler));
    }

    /**
     * Events are handled as soon as they are posted; nothing more to set up.
     */
    public void start() {
    }

    /**
     * Drops the events still waiting, delayed ones included. Events posted afterwards are handled.
     */
    public void stop() {
        handler.removeMessages(WHAT_EVENT);
    }

    /**
     * Called on the main thread when a transition leads to another state, before its handler runs.
     */
    public void stateChanged(S oldState, S newState) {
    }

    public void postEvent(E event) {
        postEventDelayed(event, 0);
    }

    public void postEventDelayed(E event, long delayMs) {
        // A delay of 0 still goes through the queue, so the event is handled after the current
        // main-thread work, never inside postEvent.
        handler.sendMessageDelayed(handler.obtainMessage(WHAT_EVENT, event), delayMs);
    }

    /**
     * Drops the waiting posts of this event.
     */
    public void removeEvents(E event) {
        // Android's message queue matches the object by reference, so only posts of this very
        // instance are dropped. For enum events that is every post of the constant.
        handler.removeMessages(WHAT_EVENT, event);
    }

    /**
     * Handles the event at once on the calling thread, which must be the main one.
     */
    public void handleEvent(E event) {
        Map<E, Transition<S, E>> fromState = transitions.get(currentState);
        Transition<S, E> transition = (fromState == null) ? null : fromState.get(event);
        // Unknown events are dropped silently, and so are events that arrive in a state that has
        // no transitions.
        if (transition == null) {
            return;
        }
        S oldState = currentState;
        // The state switches before stateChanged and the handler run. Both therefore see the new
        // state, and any event the handler posts is checked against it.
        currentState = transition.to;
        // A transition back to the same state runs its handler but not stateChanged.
        // Objects.equals also covers null states.
        if (!Objects.equals(oldState, currentState)) {
            stateChanged(oldState, currentState);
        }
        if (transition.handler != null) {
            transition.handler.handleEvent(event);
        }
    }
}
