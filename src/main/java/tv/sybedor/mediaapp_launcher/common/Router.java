package tv.sybedor.mediaapp_launcher.common;

/**
 * Forwards commands to the attached navigator. Commands are dropped when null or after detach.
 */
public class Router
{
    /**
     * No-op default, so commands sent before attach are silently discarded.
     */
    private INavigator navigator = command -> {
    };

    public void attach(INavigator navigator)
    {
        this.navigator = navigator;
    }

    public void detach()
    {
        navigator = null;
    }

    public void putCommand(Command command)
    {
        if (command == null || navigator == null)
        {
            return;
        }
        navigator.handleCommand(command);
    }
}
