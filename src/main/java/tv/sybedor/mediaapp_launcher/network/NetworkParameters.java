/*
 * Immutable snapshot of the active connection. The no-connection form fills every address with
 * "-", so callers can show the fields without null checks. isConnected looks only at the type.
 */
package tv.sybedor.mediaapp_launcher.network;

/**
 * The active connection's type and addresses. The no-argument form stands for no connection.
 */
public class NetworkParameters {
    private static final String NO_VALUE = "-";

    private final ConnectionType connectionType;
    private final String ip;
    private final String gateway;
    private final String dns1;
    private final String dns2;

    public NetworkParameters() {
        this(ConnectionType.NONE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE);
    }

    /**
     * Nothing ties the type to the addresses: NONE with real addresses, or WIFI with null ones, is
     * accepted as given.
     */
    public NetworkParameters(ConnectionType connectionType, String ip, String gateway, String dns1,
                             String dns2) {
        this.connectionType = connectionType;
        this.ip = ip;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getIp() {
        return ip;
    }

    public String getGateway() {
        return gateway;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    /**
     * A connection whose addresses are all "-" still counts as connected when its type is ETHERNET
     * or WIFI.
     */
    public boolean isConnected() {
        return connectionType != ConnectionType.NONE;
    }
}
