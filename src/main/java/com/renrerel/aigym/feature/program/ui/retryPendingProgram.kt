/*
 * Looks up the pending capture for the shown delivering prescription and hands it to the capture
 * feature's retry.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.program.ProgramExecutionState
import java.util.UUID

// Retries the pending capture of the shown prescription unless it needs terminal attention.
internal suspend fun retryPendingProgram(
    feature: RealCaptureFeature,
    shown: ProgramExecutionState,
) {
    // The cast throws ClassCastException unless the shown state is Delivering.
    val delivering = shown as ProgramExecutionState.Delivering
    // Both ids must parse as UUIDs, and a null lookup skips the retry.
    feature.pendingProgram(
        UUID.fromString(delivering.execution.trainingSessionId),
        UUID.fromString(delivering.prescription.prescriptionId),
    )?.takeUnless { it.phase == CapturePhase.TERMINAL_ATTENTION }?.let { feature.retry(it) }
}
