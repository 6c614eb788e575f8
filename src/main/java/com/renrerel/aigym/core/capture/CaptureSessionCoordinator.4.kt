package com.renrerel.aigym.core.capture

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Coordinates the capture state machine, screen-awake policy, and artifact cleanup. */
class CaptureSessionCoordinator(
    private val screenAwake: CaptureStartRequest.ScreenAwakeController?,
    private val operationMutex: Mutex,
    private val state: StateFlow<CaptureSessionState>,
) {
    private var stoppedArtifact: StoppedArtifact? = null
    private var deliveryJob: Job? = null

    /** Abandons an unsent stopped artifact and any active recording, then resets the session to idle. */
    suspend fun invalidateAuthorization() = withContext(NonCancellable) {
        operationMutex.withLock {
            // Flag the artifact before dropping the reference so anything still holding it sees it
            // as not deliverable.
            stoppedArtifact?.disposition = StoppedDisposition.LOCAL_ONLY
            stoppedArtifact = null
            val active = takeActiveRecording(resetFeedback = true)
            // Failures releasing the screen-awake hold are ignored.
            runCatching { screenAwake?.setCaptureScreenAwake(false) }
            closeReadinessWatcher()
            // An active recording is closed as a local-only artifact rather than queued for
            // delivery.
            active?.let { recording ->
                val retained = StoppedArtifact(
                    token = recording.token,
                    services = recording.services,
                    recording = recording,
                    disposition = StoppedDisposition.LOCAL_ONLY,
                ).also { stoppedArtifact = it }
                // The closed artifact is discarded; failures are ignored.
                runCatching { closeStopped(retained) }
                // Cleared whether or not closing succeeded.
                stoppedArtifact = null
            }
            deliveryJob?.cancel()
            deliveryJob = null
            clearVisibleDelivery()
            updateState(CaptureSessionState.Idle)
        }
    }

    private enum class StoppedDisposition { DELIVERABLE, LOCAL_ONLY }

}
