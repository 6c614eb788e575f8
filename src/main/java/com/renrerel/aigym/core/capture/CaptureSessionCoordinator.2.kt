package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.CaptureRecorder
import com.renrerel.aigym.telemetry.LiveCaptureFeedback
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CaptureSessionCoordinator(
    private val registry: CaptureDeliveryRegistry,
    private val input: PhysicalCaptureInputSource,
    private val ioDispatcher: CoroutineDispatcher,
    private val screenAwake: CaptureStartRequest.ScreenAwakeController?,
) {
    /**
     * Read from the input callback without the operation lock, so writes must be visible across
     * threads.
     */
    @Volatile
    private var active: ActiveRecording? = null
    private var deliveryJob: Job? = null
    private var stoppedArtifact: StoppedArtifact? = null
    private val operationMutex = Mutex()
    private val feedbackPublicationLock = Any()
    private val mutableLiveFeedback: MutableStateFlow<LiveCaptureFeedbackSnapshot>
    val state: StateFlow<CaptureSessionState>

    // Starts a capture under the operation lock; a failure after the journal check undoes the partial start.
    suspend fun start(request: CaptureStartRequest) {
        operationMutex.withLock {
            if (currentActiveRecording() != null) {
                throw IllegalStateException("A capture is already recording or stopping")
            }
            if (stoppedArtifact != null) {
                throw IllegalStateException("A stopped capture still needs local recovery")
            }
            if (deliveryJob?.isActive == true) {
                throw IllegalStateException("A capture delivery is still active")
            }
            val readiness = requireReadyAuthority()
            val delivery = requireCurrentScope(readiness.authority)
            validateRequest(request, readiness.authority, delivery)
            val services = registry.real(readiness.authority.owner)
            val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
            if (journal.hasUnresolvedRecording(readiness.authority.sessionGeneration)) {
                throw IllegalStateException(
                    "An interrupted recording must be saved or discarded before a new recording starts",
                )
            }
            var manifest: CaptureInterruptedRecordingManifest? = null
            var recorder: CaptureRecorder? = null
            var subscriber: AutoCloseable? = null
            var recording: ActiveRecording? = null
            try {
                if (!input.prepareTimeline(readiness.authority)) {
                    throw IllegalStateException("Physical capture timeline is not ready")
                }
                // prepareTimeline may take time, so the authority is re-read and must equal the
                // one the request was validated against.
                val lockedReadiness = requireReadyAuthority()
                if (lockedReadiness.authority != readiness.authority) {
                    throw IllegalArgumentException("Physical capture authority changed before start")
                }
                requireCurrentScope(readiness.authority)
                val pendingManifest = CaptureInterruptedRecordingManifest.from(
                    request = request,
                    readiness = lockedReadiness,
                    createdAtEpochMillis = System.currentTimeMillis(),
                )
                // The journal entry is written before the recorder exists, so an interrupted
                // recording leaves an unresolved entry that blocks the next start.
                journal.write(pendingManifest)
                // Set only after the write succeeds, so a failed start clears only a journal entry
                // that was actually written.
                manifest = pendingManifest
                // Recorder creation runs to completion even if the caller is cancelled, so a
                // partly created recorder is never lost and can still be discarded.
                withContext(NonCancellable + ioDispatcher) {
                    recorder = services.recorder(
                        request.captureId,
                        readiness.authority,
                        LocalTimelineStart(
                            anchorNanos = readiness.authority.pair.frozen.anchorNanos,
                            anchorNanosOnPhoneClock = readiness.authority.pair.frozen.anchorNanos,
                        ),
                    )
                }
                val token = UUID.randomUUID()
                val pendingRecorder = requireNotNull(recorder)
                val created = ActiveRecording(
                    token,
                    lockedReadiness,
                    delivery,
                    request,
                    services,
                    pendingRecorder,
                    LiveCaptureFeedback(lockedReadiness.authority.pair),
                )
                recording = created
                // Installed before subscribing so the first packets find a matching active token.
                installActiveRecording(created)
                subscriber = input.subscribe(readiness.authority) { packet ->
                    val record = active
                    // The callback can outlive this start, so packets are recorded only while this
                    // token's recording is active, and feedback follows only a packet the recorder
                    // accepted.
                    if (record?.token == token && record.recorder.record(packet)) {
                        synchronized(feedbackPublicationLock) {
                            // Re-checks under the publication lock so a packet that passed the
                            // first check cannot publish feedback after another recording has
                            // replaced this one.
                            if (active === record && record.token == token) {
                                record.feedback.accept(packet)?.let { mutableLiveFeedback.value = it }
                            }
                        }
                    }
                }
                created.subscriber = subscriber
                updateState(
                    CaptureSessionState.Recording(
                        created.frozen,
                        created.sensorCheckDegraded,
                        created.interrupted,
                        created.interruptedSide,
                    ),
                )
                // Failing to keep the screen awake does not fail the start.
                runCatching { screenAwake?.setCaptureScreenAwake(true) }
                watchReadiness(created)
            } catch (cause: Throwable) {
                if (recording != null) {
                    removeActiveRecording(recording, resetFeedback = true)
                } else {
                    resetLiveFeedback()
                }
                runCatching { screenAwake?.setCaptureScreenAwake(false) }
                // Cleanup must finish even when the failure is a cancellation.
                withContext(NonCancellable) { closeReadinessWatcher() }
                // Releases whatever the failed start had already acquired.
                withContext(NonCancellable + ioDispatcher) {
                    runCatching { subscriber?.close() }
                    runCatching { recorder?.let { services.discard(it) } }
                    manifest?.let { runCatching { journal.clear(it) } }
                }
                // Rethrows the original failure after cleanup.
                throw cause
            }
        }
    }
}
