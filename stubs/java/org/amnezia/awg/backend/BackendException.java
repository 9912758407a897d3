// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: a failure of the tunnel backend.
package org.amnezia.awg.backend;

public final class BackendException extends Exception {
    public enum Reason { TUNNEL_MISSING_CONFIG, VPN_NOT_AUTHORIZED, TUNNEL_NOT_UP }

    private final Reason reason;

    public BackendException(Reason reason) { super(reason.name()); this.reason = reason; }

    public Reason getReason() { return reason; }
}
