/*
 * Kinds of active network connection. NONE means no connection at all.
 */
package tv.sybedor.mediaapp_launcher.network;

public enum ConnectionType {
    NONE,
    ETHERNET,
    WIFI
}
