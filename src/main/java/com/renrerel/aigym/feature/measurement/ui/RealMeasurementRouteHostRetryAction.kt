/*
 * Retries a measurement's outbox and then recovers its capture session. The outbox retry runs
 * first for the scope, which must be present. The recovery call is then chosen from the session's
 * current failure state. A cancellation passes through unchanged. Any other error sets a
 * user-facing message and returns to the session. Either way, the busy flag is cleared and the
 * lookup nonce is incremented.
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

/**
 * Retries the outbox, then recovers the capture session depending on its failure state.
 * Always clears the busy flag and bumps the lookup nonce when done.
 */
private class RealMeasurementRouteHostRetryAction(
    private val scope: MeasurementScope?,
    private val real: RealCaptureFeature,
    private val retryOutbox: suspend (MeasurementScope) -> Boolean,
    private val captureState: State<CaptureSessionState?>,
    private val pendingLookup: MutableState<PendingLookup>,
    private val actionError: MutableState<String?>,
    private val actionBusy: MutableState<Boolean>,
    private val lookupNonce: MutableIntState,
    private val onReturnToSession: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            // A null scope makes requireNotNull throw, so it ends in the generic catch below like
            // any other failure.
            retryOutbox(requireNotNull(scope))
            when (captureState.value) {
                is CaptureSessionState.PersistenceFailed -> real.retryPersistStopped()
                is CaptureSessionState.StopFailed -> real.recoverStoppedFailure()
                else -> {
                    // Only a Ready lookup with a snapshot that is not in TERMINAL_ATTENTION is
                    // retried; any other lookup leaves the session untouched.
                    val snapshot = (pendingLookup.value as? PendingLookup.Ready)?.snapshot
                    if (snapshot != null && snapshot.phase != CapturePhase.TERMINAL_ATTENTION) {
                        real.retry(snapshot)
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a recovery
            // error.
            throw exception
        } catch (error: Throwable) {
            actionError.value = "Не удалось восстановить запись."
            onReturnToSession()
        } finally {
            actionBusy.value = false
            // This also runs on cancellation, since finally always executes.
            lookupNonce.value += 1
        }
    }
}
