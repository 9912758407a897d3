// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: a tunnel's byte counters.
package org.amnezia.awg.backend;

public final class Statistics {
    private final long rx, tx;

    public Statistics(long rx, long tx) { this.rx = rx; this.tx = tx; }

    public long totalRx() { return rx; }
    public long totalTx() { return tx; }
}
