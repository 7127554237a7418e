/*
 * Callback that StateMachine runs after a transition has switched the state, passing it the event
 * that fired the transition.
 */
package tv.sybedor.mediaapp_launcher.title;

/**
 * The action of a StateMachine transition, run with the event that fired it.
 */
public interface IEventHandler<E> {
    void handleEvent(E event);
}
