/*
 * Checked IOException that carries a failure code as its message and the last connect failure as
 * its cause, so callers can tell it apart from other I/O errors.
 */
package app.protection;

import java.io.IOException;

/**
 * No outer socket could be opened: every resolved address refused or timed out
 * (sdpn_android_agent_node_unreachable), or no underlying network resolved the host
 * (sdpn_android_outer_dns_unavailable). The cause is the last failure seen, if any.
 * ProofFetchTask catches it to decide on the relay fallback.
 */
public final class ConnectFailedException extends IOException {
    public ConnectFailedException(String code, Throwable cause) {
        super(code, cause);
    }
}
