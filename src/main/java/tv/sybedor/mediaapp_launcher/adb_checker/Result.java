/*
 * Lists the outcomes an ADB check can report, from not ready through success to its failure
 * reasons.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

/**
 * Outcome of one ADB check.
 */
public enum Result {
    NOT_READY,
    SUCCESS,
    SIGNATURE_NOT_VALID,
    EMPTY_VERSION_FILE,
    UPDATES_NOT_FOUND_IN_LIST,
    HAS_OTHER_MAC
}
