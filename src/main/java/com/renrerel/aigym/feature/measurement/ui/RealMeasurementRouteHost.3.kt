package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingDiscard
import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingInspection
import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingSave
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedActionResult
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedRecording
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.mayStartAfterPendingMeasurement
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope

// Callback guards: the receiver state blocks every action while it is true.
private fun MutableState<Boolean>.runIfUnlockedAndConnected(
    connected: State<Boolean>,
    action: () -> Unit,
) {
    // Lock and connection are read when the callback fires, not when it was created.
    if (!value && connected.value) action()
}

private fun MutableState<Boolean>.runIfFreshMeasurementAllowed(
    fresh: Boolean,
    measurement: MeasurementState,
    connected: State<Boolean>,
    pendingLookup: MutableState<PendingLookup>,
    capture: State<CaptureSessionState>,
    action: () -> Unit,
) {
    // Every condition must hold. The lock, fresh flag and connection are read first, so the
    // pending lookup is evaluated only when those pass.
    if (!value && !fresh && connected.value &&
        measurement.interrupted == null &&
        !measurement.interruptedBusy &&
        pendingAllowsFreshMeasurement(
            pendingLookup.value,
            capture.value,
        ) && !measurement.refreshRequired
    ) {
        action()
    }
}

/**
 * The three overloads erase to the same JVM signature, so each needs its own JvmName.
 */
@JvmName("useIfUnlockedString")
private fun MutableState<Boolean>.useIfUnlocked(action: (String) -> Unit): (String) -> Unit =
    { value -> if (!this.value) action(value) }

@JvmName("useIfUnlockedDouble")
private fun MutableState<Boolean>.useIfUnlocked(action: (Double) -> Unit): (Double) -> Unit =
    { value -> if (!this.value) action(value) }

@JvmName("useIfUnlockedExercise")
private fun MutableState<Boolean>.useIfUnlocked(
    action: (MeasurementExercise) -> Unit,
): (MeasurementExercise) -> Unit = { value -> if (!this.value) action(value) }

private fun MutableState<Boolean>.runIfIdleAndConnected(
    fresh: Boolean,
    connected: State<Boolean>,
    action: () -> Unit,
) {
    if (!value && !fresh && connected.value) action()
}

/**
 * A null readiness never matches. Otherwise the required streams must be present, and the
 * authority's session generation, account and athlete must all equal the scope's.
 */
private fun PhysicalCaptureReadiness?.matches(scope: SensorsScope): Boolean =
    this != null && hasRequiredStreams &&
        authority.sessionGeneration == scope.sessionGeneration &&
        authority.owner.canonicalAccountId == scope.accountId &&
        authority.owner.canonicalAthleteId == scope.athleteId

internal fun CaptureInterruptedRecordingInspection.toMeasurement(): MeasurementInterruptedRecording =
    MeasurementInterruptedRecording(
        clientSetId = manifest.clientSetId,
        rawAvailable = rawAvailable,
        startedAtEpochMillis = manifest.startedAtEpochMillis,
        ordinal = manifest.ordinal,
        retainedLocalDraft = manifest.retainedLocalDraft,
    )

private fun CaptureInterruptedRecordingSave.toAction(
): MeasurementInterruptedActionResult = when (this) {
    is CaptureInterruptedRecordingSave.Queued,
    is CaptureInterruptedRecordingSave.Reconciled,
    -> MeasurementInterruptedActionResult.SAVED
    is CaptureInterruptedRecordingSave.SavedLocally ->
        MeasurementInterruptedActionResult.SAVED_LOCALLY
    is CaptureInterruptedRecordingSave.MissingRaw ->
        MeasurementInterruptedActionResult.MISSING_RAW
    // Both outcomes are objects matched by equality and reported as FAILED.
    CaptureInterruptedRecordingSave.GenerationMismatch,
    CaptureInterruptedRecordingSave.NotFound,
    -> MeasurementInterruptedActionResult.FAILED
}

private fun CaptureInterruptedRecordingDiscard.toAction():
MeasurementInterruptedActionResult = when (this) {
    CaptureInterruptedRecordingDiscard.Discarded ->
        MeasurementInterruptedActionResult.DISCARDED
    CaptureInterruptedRecordingDiscard.KeptQueued ->
        MeasurementInterruptedActionResult.KEPT_QUEUED
    CaptureInterruptedRecordingDiscard.GenerationMismatch,
    CaptureInterruptedRecordingDiscard.NotFound,
    -> MeasurementInterruptedActionResult.FAILED
}

/**
 * Readability counts as confirmed only for Ready, so Checking and Failed both report false. The
 * user lock is fixed to false because the only caller's guard has already checked its receiver
 * lock.
 */
private fun pendingAllowsFreshMeasurement(
    pending: PendingLookup,
    capture: CaptureSessionState,
): Boolean = mayStartAfterPendingMeasurement(
    readabilityConfirmed = pending is PendingLookup.Ready,
    pendingExists = (pending as? PendingLookup.Ready)?.snapshot != null,
    terminalPending = (pending as? PendingLookup.Ready)?.snapshot?.phase ==
        CapturePhase.TERMINAL_ATTENTION,
    retryablePending = capture is CaptureSessionState.DeliveryFailed,
    activeCapture = capture is CaptureSessionState.Recording ||
        capture is CaptureSessionState.Stopping || capture is CaptureSessionState.Delivering,
    userCaptureLocked = false,
)

private fun pendingKind(
    state: CaptureSessionState,
    pending: PendingLookup?,
): MeasurementRecordingPresentation.Pending? {
    if (pending is PendingLookup.Checking) return MeasurementRecordingPresentation.Pending.CHECKING
    if (pending is PendingLookup.Failed) return MeasurementRecordingPresentation.Pending.FAILED
    // Past the Checking and Failed returns, pending must be Ready; any other value, including
    // null, makes this cast throw.
    val snapshot = (pending as PendingLookup.Ready).snapshot
    return when {
        // Order sets priority: a terminal snapshot outranks the session's failure states, and only
        // then does DeliveryFailed or any remaining snapshot count as retryable. With no snapshot
        // and no failure, nothing is pending.
        snapshot?.phase == CapturePhase.TERMINAL_ATTENTION ->
            MeasurementRecordingPresentation.Pending.TERMINAL
        state is CaptureSessionState.PersistenceFailed ->
            MeasurementRecordingPresentation.Pending.PERSISTENCE_FAILED
        state is CaptureSessionState.StopFailed ->
            MeasurementRecordingPresentation.Pending.STOP_FAILED
        state is CaptureSessionState.DeliveryFailed || snapshot != null ->
            MeasurementRecordingPresentation.Pending.RETRYABLE
        else -> null
    }
}

/**
 * Only an Open state for this exact scope counts, and only when a peripheral assigned to the
 * requested side is connected. Any other state yields false.
 */
private fun SensorsControllerState.connected(
    scope: SensorsScope,
    side: BoundSide,
): Boolean = (this as? SensorsControllerState.Open)
    ?.takeIf { it.scope == scope }
    ?.peripherals
    ?.any { it.assignedSide == side && it.isConnected } == true

@Composable
private fun CaptureLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0B)),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}
