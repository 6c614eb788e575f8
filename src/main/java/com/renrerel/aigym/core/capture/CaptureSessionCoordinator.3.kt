package com.renrerel.aigym.core.capture

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CaptureSessionCoordinator(
    private val screenAwake: CaptureStartRequest.ScreenAwakeController?,
) {
    /**
     * Serializes stop, retry and dismiss so stoppedArtifact and the published state change
     * together.
     */
    private val operationMutex = Mutex()
    private val _state = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Idle)

    val state: StateFlow<CaptureSessionState> = _state
    private var stoppedArtifact: StoppedArtifact? = null

    private enum class StoppedDisposition { DELIVERABLE, LOCAL_ONLY }

    // Runs to completion even if the caller is cancelled, so a stopped capture is always persisted.
    suspend fun stop(): CaptureContext = withContext(NonCancellable) {
        operationMutex.withLock {
            val active = currentActiveRecording() ?: throw IllegalStateException("No active capture")
            updateState(CaptureSessionState.Stopping(active.frozen))
            // Fails the stop if the active recording was replaced between lookup and removal.
            check(removeActiveRecording(active, resetFeedback = false)) {
                "Active capture changed before stop"
            }
            // Failing to release the screen-awake flag must not block the stop.
            runCatching { screenAwake?.setCaptureScreenAwake(false) }
            refreshReadiness(active)
            closeReadinessWatcher()
            val stopped = StoppedArtifact(
                token = active.token,
                services = active.services,
                active = active,
                disposition = StoppedDisposition.DELIVERABLE,
            )
            // Recorded before persisting, so if persistStopped throws, retryPersistStopped can
            // pick up the same artifact.
            stoppedArtifact = stopped
            persistStopped(stopped)
        }
    }

    suspend fun retryPersistStopped(): CaptureContext = withContext(NonCancellable) {
        operationMutex.withLock {
            val stopped = stoppedArtifact ?: throw IllegalArgumentException("No stopped capture needs persistence")
            require(stopped.disposition == StoppedDisposition.DELIVERABLE) {
                "Locally cancelled capture can never be queued or delivered"
            }
            persistStopped(stopped)
        }
    }

    suspend fun dismissLocalFailure(): Boolean = operationMutex.withLock {
        val stopped = stoppedArtifact
        // Returns false both when nothing is stopped and when the stopped capture is deliverable;
        // a deliverable artifact is kept for retry.
        if (stopped?.disposition != StoppedDisposition.LOCAL_ONLY) return@withLock false
        stoppedArtifact = null
        updateState(CaptureSessionState.Idle)
        true
    }
}
