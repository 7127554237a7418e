/*
 * Names the three measurements a test can run: name lookup, TCP connection and download.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

/**
 * The kinds of speed test: "dns-resolve", "tcp-connect" and "download-speed" in the configuration.
 */
public enum TestType {
    DNS_RESOLVE,
    TCP_CONNECT,
    DOWNLOAD_SPEED
}
