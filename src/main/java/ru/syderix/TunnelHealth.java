package ru.syderix;

/**
 * Health proof for the current tunnel generation. A proof expires after
 * 20 seconds, and invalidating starts a new generation.
 */
final class TunnelHealth {
	private long generation, confirmedAt = -1;

	synchronized long invalidate() { confirmedAt = -1; return ++generation; }

	synchronized long generation() { return generation; }

	/**
	 * A result from an older generation is dropped, so a slow check cannot confirm a newer tunnel.
	 */
	synchronized void result(long observedGeneration, boolean healthy, long now) {
		if (observedGeneration != generation) return;
		confirmedAt = healthy ? now : -1;
	}

	synchronized boolean healthy(long now) {
		// For example, a proof confirmed at 1000 stays valid through now = 20999.
		return confirmedAt >= 0 && now - confirmedAt < 20_000;
	}
}
