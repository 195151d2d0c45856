// Stand-in: Play Billing's BillingClientImpl (connection state) under the name the callers use; no billing service stands behind it.
package core;

public final class BillingConnection {
    public final Object lock = new Object();
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. Nothing here ever connects. */
    public int connectionState;

    /** Ready means connected to the Play billing service, which this stand-in never is. */
    public boolean isReady() {
        return false;
    }
}
