/*
 * Decides when an unhealthy active tunnel should be restarted. It waits a grace period, 3 s after
 * a network change or 15 s otherwise, and spaces restarts at least 30 s apart. changed() marks a
 * network change; restart() is polled with the current time and status.
 */
package ru.syderix;

final class RoamingRecovery {
  private long unhealthySince = -1, nextRestart;
  private long changedAt = -1;

  void changed(long now) {
    changedAt = now;
    unhealthySince = now;
  }

  /**
   * For example, changed(0) followed by restart(3000, true, false) returns true and blocks further
   * restarts until 33 000. The next grace period is then 15 s, because changedAt is cleared.
   */
  boolean restart(long now, boolean active, boolean healthy) {
    if (!active) {
      unhealthySince = -1;
      return false;
    }
    if (healthy) {
      unhealthySince = -1;
      changedAt = -1;
      return false;
    }
    if (unhealthySince < 0) unhealthySince = now;
    // A recent network change shortens the wait before restarting.
    long grace = changedAt >= 0 ? 3_000 : 15_000;
    if (now - unhealthySince < grace || now < nextRestart) return false;
    nextRestart = now + 30_000;
    changedAt = -1;
    unhealthySince = now;
    return true;
  }
}
