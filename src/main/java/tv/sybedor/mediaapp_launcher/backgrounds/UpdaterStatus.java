/*
 * Lists the end states of a background update, from done or not needed to signature and content
 * failures.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

/**
 * How a background update ended.
 */
public enum UpdaterStatus {
    DONE,
    NOT_COMPLETED,
    DO_NOT_NEED_TO_UPDATE,
    SIGNATURE_NOT_FOUND,
    SIGNATURE_NOT_VALID,
    EMPTY_PROPERTIES_FILE,
    DOWNLOADED_LIST_IS_EMPTY
}
