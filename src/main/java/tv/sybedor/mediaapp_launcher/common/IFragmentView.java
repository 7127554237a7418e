/*
 * Gives each stacked screen a tag, show and hide calls, a key-up handler returning a boolean, and
 * resume and pause hooks that do nothing unless overridden.
 */
package tv.sybedor.mediaapp_launcher.common;

/**
 * A screen stacked by FragmentViewManager. Only the top one is resumed and gets the keys.
 */
public interface IFragmentView {
    String getTag();

    void show();

    void hide();

    boolean processKeyUp(int keyCode);

    default void resume() {
    }

    default void pause() {
    }
}
