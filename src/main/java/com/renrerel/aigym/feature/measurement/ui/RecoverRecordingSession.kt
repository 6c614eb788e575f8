/*
 * Runs one recovery attempt for a stalled recording: it retries the outbox for the scope, then
 * picks a recovery call on the capture feature from the current session state. Any failure shows
 * an error and the session.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.measurement.MeasurementScope
import java.util.concurrent.CancellationException

internal suspend fun recoverRecordingSession(
    retryOutbox: suspend (MeasurementScope) -> Boolean,
    scope: MeasurementScope?,
    real: RealCaptureFeature,
    onShowSession: () -> Unit,
    captureState: State<CaptureSessionState>,
    pending: MutableState<PendingLookup>,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
    lookupNonce: MutableIntState,
) {
    try {
        // A null scope throws here and lands in the generic catch, so it shows the error message.
        // The Boolean result is ignored.
        retryOutbox(scope ?: throw IllegalArgumentException("Required value was null."))
        when (captureState.value) {
            is CaptureSessionState.PersistenceFailed -> real.retryPersistStopped()
            is CaptureSessionState.StopFailed -> real.recoverStoppedFailure()
            else -> {
                val snapshot = (pending.value as? PendingLookup.Ready)?.snapshot
                // A snapshot in TERMINAL_ATTENTION is skipped, so nothing is retried.
                if (snapshot != null && snapshot.phase != CapturePhase.TERMINAL_ATTENTION) real.retry(snapshot)
            }
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it is not reported as a recovery failure.
        throw cancellation
    } catch (_: Throwable) {
        actionError.value = "Не удалось восстановить запись."
        onShowSession()
    } finally {
        // Runs on success, failure and cancellation alike. The nonce moves by one, for example
        // from 3 to 4.
        actionBusy.value = false
        lookupNonce.intValue += 1
    }
}
