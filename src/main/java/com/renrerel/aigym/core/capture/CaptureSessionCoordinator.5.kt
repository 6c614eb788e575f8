package com.renrerel.aigym.core.capture

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coordinates the active capture recording, its stopped artifact and the
 * interrupted-recording journal.
 */
class CaptureSessionCoordinator(
    private val registry: CaptureDeliveryRegistry,
    private val input: PhysicalCaptureInputSource,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val screenAwake: CaptureStartRequest.ScreenAwakeController? = null,
) {
    private enum class StoppedDisposition {
        DELIVERABLE,
        LOCAL_ONLY,
    }

    private val operationMutex = Mutex()
    private val stateMutex = Mutex()
    private val mutableState = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Idle)
    private val state: StateFlow<CaptureSessionState> = mutableState
    @Volatile private var active: ActiveRecording? = null
    private var stoppedArtifact: StoppedArtifact? = null

    suspend fun cancelActive() {
        // Runs under NonCancellable so a cancelled caller cannot stop teardown halfway and leave
        // the recording removed but its artifact unclosed.
        withContext(NonCancellable) {
            operationMutex.withLock {
            val recording = checkNotNull(currentActiveRecording()) { "No active capture" }
            // Feedback is not reset here; resetLiveFeedback runs only after the artifact closes
            // successfully.
            check(removeActiveRecording(recording, resetFeedback = false)) {
                "Active capture changed before cancellation"
            }
            // A screen-awake failure is ignored so it cannot block cancellation.
            runCatching { screenAwake?.setCaptureScreenAwake(false) }
            closeReadinessWatcher()
            val artifact = StoppedArtifact(
                token = recording.token,
                owner = recording.services,
                ownerScope = recording,
                disposition = StoppedDisposition.LOCAL_ONLY,
            )
            // Stored before closing, so if closeStopped throws, the artifact stays recorded and
            // the state becomes StopFailed.
            stoppedArtifact = artifact
            runCatching {
                closeStopped(artifact)
                // A failure to clear the journal does not fail the cancellation.
                runCatching {
                    CaptureInterruptedRecordingJournal(recording.services.files, recording.services.owner)
                        .clear(recording.frozen.clientSetId)
                }
                stoppedArtifact = null
                resetLiveFeedback()
                updateState(CaptureSessionState.Idle)
            }
                .onFailure { failure ->
                    updateState(CaptureSessionState.StopFailed(recording.frozen, failure.javaClass.simpleName))
                    // Rethrown after publishing StopFailed so the caller sees the original
                    // failure.
                    throw failure
                }
            }
        }
    }

    suspend fun acknowledgeInterruption(): Boolean {
        operationMutex.withLock {
            val recording = active ?: return false
            val readiness = input.readiness.value
            // Readiness must come from the same authority as the recording and have the required
            // streams; otherwise the interruption stays set.
            if (readiness?.authority != recording.readiness.authority || readiness == null ||
                !readiness.hasRequiredStreams
            ) return false
            return stateMutex.withLock {
                // Rechecked under stateMutex because the recording may have changed or been
                // cleared since the first read.
                if (active !== recording || !recording.interrupted) return@withLock false
                // Degradation is only ever set here, never cleared.
                if (readiness.degraded) recording.sensorCheckDegraded = true
                recording.interrupted = false
                recording.interruptedSide = null
                val current = mutableState.value as? CaptureSessionState.Recording ?: return@withLock false
                if (current.frozen != recording.frozen) return@withLock false
                mutableState.value = current.copy(
                    sensorCheckDegraded = recording.sensorCheckDegraded,
                    interrupted = false,
                    interruptedSide = null,
                )
                true
            }
        }
    }

    suspend fun interruptedRecordings(): List<CaptureInterruptedRecordingInspection> {
        // With no current scope, no journal is read.
        val scope = scopeProvider.currentScope() ?: return emptyList()
        val services = registry.real(scope.owner)
        return CaptureInterruptedRecordingJournal(services.files, services.owner)
            .inspectAll(scope.sessionGeneration)
    }

}
