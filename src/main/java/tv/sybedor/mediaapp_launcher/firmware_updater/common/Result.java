/*
 * Lists the states a firmware check can report, from not ready through the download steps to MAC,
 * network and md5 failures.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.common;

/**
 * Outcome of one firmware check.
 */
public enum Result {
    NOT_READY,
    READY_TO_UPDATE,
    SIGNATURE_NOT_VALID,
    FIRMWARE_UPDATES_EMPTY,
    FIRMWARE_NOT_FOUND_IN_LIST,
    FIRMWARE_INFO_NOT_VALID,
    TRY_DOWNLOAD_FIRMWARE,
    DOWNLOAD_AGAIN,
    UPDATE_METHOD_NOT_SUPPORTED,
    HAS_OTHER_MAC,
    NETWORK_ERROR,
    FIRMWARE_MD5_ERROR
}
