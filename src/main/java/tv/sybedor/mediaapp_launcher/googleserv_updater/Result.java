/*
 * Each outcome of a Google services check is one of these constants. They carry no data of their
 * own.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

/**
 * Outcome of one Google services check.
 */
public enum Result {
    NOT_READY,
    READY_TO_UPDATE,
    SIGNATURE_NOT_VALID,
    EMPTY_VERSION_FILE,
    SERVICE_UPDATING,
    CANT_UPDATE_SERVICE,
    NO_SERVICE_INFORMATION,
    UNKNOWN_ERROR,
    UPDATES_NOT_FOUND_IN_LIST,
    TRY_DOWNLOAD_APK,
    DOWNLOAD_AGAIN,
    CANT_LOAD_GOOGLE_SERVICE,
    MD5_ERROR
}
