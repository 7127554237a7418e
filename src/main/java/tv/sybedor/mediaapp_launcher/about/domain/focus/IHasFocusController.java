/*
 * Lets a caller reach the BaseFocusController that handles a screen part's keys.
 */
package tv.sybedor.mediaapp_launcher.about.domain.focus;

/**
 * A screen part whose keys are handled by a focus controller.
 */
public interface IHasFocusController {
    BaseFocusController getFocusController();
}
