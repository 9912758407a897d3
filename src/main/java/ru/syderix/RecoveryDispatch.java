/*
 * Maps tunnel status to a recovery action: nothing unless the tunnel is up and a restart is asked
 * for, otherwise a restart of the Xray or AWG backend.
 */
package ru.syderix;

final class RecoveryDispatch {
  enum Action { NONE, AWG_RESTART, XRAY_RESTART }

  static Action choose(boolean up, boolean xray, boolean restart) {
    if (!up || !restart) return Action.NONE;
    return xray ? Action.XRAY_RESTART : Action.AWG_RESTART;
  }
}
