/*
 * Tracks a program control request: idle, pending for a kind, or acknowledged with an id and
 * needing a reload.
 */
package com.renrerel.aigym.feature.program

sealed interface ControlStatus {
  data object Idle : ControlStatus

  data class Pending(val kind: ProgramControlKind) : ControlStatus

  data class AcknowledgedReloadRequired(
    val kind: ProgramControlKind,
    val acknowledgementId: Long,
  ) : ControlStatus
}
