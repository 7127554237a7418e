/*
 * Lists the states an app manager check can report, from not ready through the download steps to
 * failures such as an md5 mismatch.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

/**
 * Outcome of one app manager check.
 */
public enum Result {
    NOT_READY,
    READY_TO_UPDATE,
    SIGNATURE_NOT_VALID,
    EMPTY_VERSION_FILE,
    UNKNOWN_ERROR,
    UPDATES_NOT_FOUND_IN_LIST,
    TRY_DOWNLOAD_APK,
    DOWNLOAD_AGAIN,
    UPDATE_ITEM_IS_NULL,
    CANT_LOAD_APK_FILE,
    MD5_ERROR
}
