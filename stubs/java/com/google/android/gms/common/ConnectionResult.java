// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the status
// codes that GoogleApiAvailability answers with.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
    public static final int SERVICE_UPDATING = 18;

    /**
     * This stub cannot be constructed, unlike the library class, which has public constructors.
     */
    private ConnectionResult() {
    }
}
