/*
 * Has one method, handleCommand, which takes each Command to carry out.
 */
package tv.sybedor.mediaapp_launcher.common;

/**
 * Turns Router commands into screens and actions.
 */
public interface INavigator {
    void handleCommand(Command command);
}
