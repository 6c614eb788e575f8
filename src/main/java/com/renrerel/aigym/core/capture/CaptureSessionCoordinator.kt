/*
 * Coordinates one physical capture at a time. start checks the request against the selected
 * physical authority and the current delivery scope, writes an interrupted-recording journal
 * entry, creates a recorder and subscribes it to sensor packets. stop, cancelActive and
 * invalidateAuthorization detach that recording as a StoppedArtifact, which is then queued for
 * delivery, kept as an unbound measurement, or closed and dropped. Locks are taken in a fixed
 * order: operationMutex around whole operations, then stateMutex around published state and the
 * visible delivery token, with a plain monitor guarding the swap of the active recording against
 * the packet callback. Delivery runs as a job in callerScope, and its results reach state only
 * while its token is still the visible one. Journal entries from interrupted recordings can be
 * listed, saved to the queue or discarded while nothing is recording or awaiting recovery.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetType
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.telemetry.CaptureArtifact
import com.renrerel.aigym.telemetry.CaptureRecorder
import com.renrerel.aigym.telemetry.LiveCaptureFeedback
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import com.renrerel.aigym.telemetry.SensorSide
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * registry gives the real services for an owner, input gives readiness and packets, and
 * scopeProvider gives the current owner and session generation. callerScope owns the readiness
 * watcher and the delivery jobs. screenAwake is optional, and every call to it is wrapped in
 * runCatching so it cannot fail an operation.
 */
internal class CaptureSessionCoordinator(
    private val registry: CaptureDeliveryRegistry,
    private val input: PhysicalCaptureInputSource,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val callerScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val screenAwake: CaptureStartRequest.ScreenAwakeController? = null,
) {
    /**
     * Held for the whole of start, stop, retryPersistStopped, dismissLocalFailure,
     * invalidateAuthorization, cancelActive, acknowledgeInterruption, journal save and discard,
     * and the setup half of retry. The read-only journal queries do not take it. It is always
     * taken before stateMutex, never inside it.
     */
    private val operationMutex = Mutex()
    /**
     * Guards mutableState, visibleDeliveryToken and the recording's interruption flags. Delivery
     * jobs take only this lock, so they can publish while an operation holds operationMutex
     * without deadlocking.
     */
    internal val stateMutex = Mutex()
    internal val mutableState = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Idle)
    /**
     * Monitor that makes changing `active` and resetting live feedback one step with respect to
     * the packet callback. The callback rechecks `active` under it before publishing, so a packet
     * that races a removal cannot publish feedback after the reset.
     */
    private val feedbackPublicationLock = Any()
    /**
     * Holds an empty snapshot on install, and again on removal whenever resetFeedback is true.
     */
    private val mutableLiveFeedback = MutableStateFlow(LiveCaptureFeedbackSnapshot())

    /**
     * Volatile because the packet callback reads it outside the monitor for its first, cheap
     * check.
     */
    @Volatile
    private var active: ActiveRecording? = null

    /**
     * Holds the last delivery launched by scheduleDelivery or retry. While it is active, start,
     * retry and scheduleDelivery all refuse to begin another.
     */
    private var deliveryJob: Job? = null
    /**
     * Collector of input.readiness for the current recording. It is cancelled and joined by
     * closeReadinessWatcher.
     */
    private var readinessJob: Job? = null
    /**
     * Non-null while a detached recording has been neither queued nor retained. Its presence
     * blocks start, retry, and journal save and discard until it is persisted, dismissed or
     * invalidated.
     */
    private var stoppedArtifact: StoppedArtifact? = null
    /**
     * Only the delivery holding this token may write state. A new delivery replaces it and
     * invalidation clears it, so later updates from older jobs are ignored.
     */
    private var visibleDeliveryToken: UUID? = null

    val state: StateFlow<CaptureSessionState> = mutableState.asStateFlow()
    val liveFeedback: StateFlow<LiveCaptureFeedbackSnapshot> = mutableLiveFeedback.asStateFlow()

    // Starts a capture under the operation lock; a failure after the journal check undoes the partial start.
    suspend fun start(request: CaptureStartRequest) {
        // These three checks refuse a start while any earlier capture is unfinished: still
        // recording or stopping, stopped but not persisted, or still delivering.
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
            // The authority and scope read here are checked again after prepareTimeline, because
            // that call suspends and readiness can change in the meantime.
            val readiness = requireReadyAuthority()
            val delivery = requireCurrentScope(readiness.authority)
            validateRequest(request, readiness.authority, delivery)
            val services = registry.real(readiness.authority.owner)
            val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
            // The check is limited to the current session generation. An unresolved entry from
            // that generation must go through saveInterruptedRecording or
            // discardInterruptedRecording first.
            if (journal.hasUnresolvedRecording(readiness.authority.sessionGeneration)) {
                throw IllegalStateException(
                    "An interrupted recording must be saved or discarded before a new recording starts",
                )
            }
            // Each of these stays null until its step succeeds. This lets the catch block pass
            // exactly what was acquired to cleanUpInterruptedRecording.
            var manifest: CaptureInterruptedRecordingManifest? = null
            var recorder: CaptureRecorder? = null
            var subscriber: AutoCloseable? = null
            var recording: ActiveRecording? = null
            try {
                if (!input.prepareTimeline(readiness.authority)) {
                    throw IllegalStateException("Physical capture timeline is not ready")
                }
                // A changed authority fails the start. An equal authority with new readiness
                // flags, for example newly degraded, is accepted, and lockedReadiness is what the
                // recording keeps.
                val lockedReadiness = requireReadyAuthority()
                if (lockedReadiness.authority != readiness.authority) {
                    throw IllegalArgumentException("Physical capture authority changed before start")
                }
                requireCurrentScope(readiness.authority)
                val pendingManifest = CaptureInterruptedRecordingManifest.from(
                    request = request,
                    readiness = lockedReadiness,
                    startedAtEpochMillis = System.currentTimeMillis(),
                )
                // The journal entry is written before the recorder is created, so an interruption
                // from here on leaves an entry for the interrupted-recording flow to recover.
                journal.write(pendingManifest)
                manifest = pendingManifest
                // NonCancellable ensures a cancelled caller cannot abandon a half-created recorder
                // before it is assigned to `recorder`, where the catch block can still reach it.
                withContext(NonCancellable + ioDispatcher) {
                    recorder = createPhysicalRecorder(services, request, lockedReadiness)
                }
                // Fresh per recording. The packet callback compares it, so a subscription left
                // over from an earlier recording cannot feed this one.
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
                // Installed before subscribing, so the first packet already finds this recording
                // in `active`. Installing also clears the feedback left from any earlier capture.
                installActiveRecording(created)
                // A packet is recorded only while this token is active. Feedback is published only
                // if the recorder accepted the packet and, checked again under the monitor, the
                // recording is still the active one.
                subscriber = input.subscribe(readiness.authority) { packet ->
                    val record = active
                    if (record?.token == token && record.recorder.record(packet)) {
                        synchronized(feedbackPublicationLock) {
                            if (active === record && record.token == token) {
                                record.feedback.accept(packet)?.let { mutableLiveFeedback.value = it }
                            }
                        }
                    }
                }
                // Stored on the recording so anything holding only the ActiveRecording can reach
                // the subscription.
                created.subscriber = subscriber
                // The first Recording state mirrors readiness at install. For example, interrupted
                // starts as true when required streams were already missing.
                updateState(
                    CaptureSessionState.Recording(
                        created.frozen,
                        created.sensorCheckDegraded,
                        created.interrupted,
                        created.interruptedSide,
                    ),
                )
                runCatching { screenAwake?.setCaptureScreenAwake(true) }
                // Started last, so readiness values from here on pass through a ReadinessCollector
                // bound to this recording.
                watchReadiness(created)
            } catch (cause: Throwable) {
                // A non-null recording means installActiveRecording may have run. Removal is by
                // identity, so it leaves any different active recording untouched.
                if (recording != null) {
                    removeActiveRecording(recording, resetFeedback = true)
                } else {
                    resetLiveFeedback()
                }
                runCatching { screenAwake?.setCaptureScreenAwake(false) }
                withContext(NonCancellable) { closeReadinessWatcher() }
                // Releases whatever the failed start had already acquired.
                withContext(NonCancellable + ioDispatcher) {
                    // Runs non-cancellable on IO, so the release finishes even when the start
                    // itself was cancelled.
                    cleanUpInterruptedRecording(manifest, subscriber, recorder, services, journal)
                }
                throw cause
            }
        }
    }

    // Runs to completion even if the caller is cancelled, so a stopped capture is always persisted.
    suspend fun stop(): CaptureContext = withContext(NonCancellable) {
        operationMutex.withLock {
            // Stopping is published before the recording is detached, so observers see the
            // transition even if closing or persisting fails later.
            val active = currentActiveRecording() ?: throw IllegalStateException("No active capture")
            updateState(CaptureSessionState.Stopping(active.frozen))
            // Fails only if `active` changed between the read and the removal. Feedback is not
            // reset, so the last live snapshot stays published after the stop.
            check(removeActiveRecording(active, resetFeedback = false)) {
                "Active capture changed before stop"
            }
            // Failing to release the screen-awake flag must not block the stop.
            runCatching { screenAwake?.setCaptureScreenAwake(false) }
            // Applies the latest readiness once more before the watcher is cancelled. A loss the
            // collector had not yet handled still marks the recording, and contextFor folds
            // sensorCheckDegraded into the upload metadata.
            refreshReadiness(active)
            closeReadinessWatcher()
            val stopped = StoppedArtifact(
                token = active.token,
                services = active.services,
                recording = active,
                disposition = StoppedDisposition.DELIVERABLE,
            )
            // Kept before persisting, so a failure leaves it in place for retryPersistStopped and
            // keeps new starts blocked.
            stoppedArtifact = stopped
            persistStopped(stopped)
        }
    }

    suspend fun retryPersistStopped(): CaptureContext = withContext(NonCancellable) {
        operationMutex.withLock {
            // Reuses the same StoppedArtifact. A context built on an earlier attempt is kept,
            // because persistStopped calls contextFor only when the context is null.
            val stopped = stoppedArtifact ?: throw IllegalArgumentException("No stopped capture needs persistence")
            require(stopped.disposition == StoppedDisposition.DELIVERABLE) {
                "Locally cancelled capture can never be queued or delivered"
            }
            persistStopped(stopped)
        }
    }

    /**
     * Only a LOCAL_ONLY artifact is dismissed. A null or DELIVERABLE artifact returns false and
     * stays in place; a deliverable one waits for retryPersistStopped.
     */
    suspend fun dismissLocalFailure(): Boolean = operationMutex.withLock {
        val stopped = stoppedArtifact
        if (stopped?.disposition != StoppedDisposition.LOCAL_ONLY) return@withLock false
        stoppedArtifact = null
        updateState(CaptureSessionState.Idle)
        true
    }

    /** Abandons an unsent stopped artifact and any active recording, then resets the session to idle. */
    suspend fun invalidateAuthorization() = withContext(NonCancellable) {
        operationMutex.withLock {
            // The disposition is flipped before the reference is dropped, so any holder of this
            // StoppedArtifact sees it as local-only, and persistStopped will refuse it.
            stoppedArtifact?.disposition = StoppedDisposition.LOCAL_ONLY
            stoppedArtifact = null
            // Unlike removeActiveRecording, this takes whatever is active without an identity
            // check.
            val active = takeActiveRecording(resetFeedback = true)
            // Failures releasing the screen-awake hold are ignored.
            runCatching { screenAwake?.setCaptureScreenAwake(false) }
            closeReadinessWatcher()
            // The recording is wrapped as LOCAL_ONLY only so it can be closed, then dropped. It is
            // neither queued nor cleared from the journal here.
            active?.let { recording ->
                val retained = StoppedArtifact(
                    token = recording.token,
                    services = recording.services,
                    recording = recording,
                    disposition = StoppedDisposition.LOCAL_ONLY,
                ).also { stoppedArtifact = it }
                // The closed artifact is discarded; failures are ignored.
                runCatching { closeStopped(retained) }
                stoppedArtifact = null
            }
            // Clearing with a null token drops whichever delivery is visible, so state writes from
            // the cancelled job after this point are ignored and cannot replace the Idle state.
            deliveryJob?.cancel()
            deliveryJob = null
            clearVisibleDelivery()
            updateState(CaptureSessionState.Idle)
        }
    }

    suspend fun cancelActive() {
        withContext(NonCancellable) {
            operationMutex.withLock {
            // Throws IllegalStateException when nothing is recording.
            val recording = checkNotNull(currentActiveRecording()) { "No active capture" }
            check(removeActiveRecording(recording, resetFeedback = false)) {
                "Active capture changed before cancellation"
            }
            runCatching { screenAwake?.setCaptureScreenAwake(false) }
            closeReadinessWatcher()
            // LOCAL_ONLY, so this artifact can never be persisted or delivered. It is kept in
            // stoppedArtifact so that, if closing fails, start stays blocked and
            // dismissLocalFailure can clear it.
            val artifact = StoppedArtifact(
                token = recording.token,
                services = recording.services,
                recording = recording,
                disposition = StoppedDisposition.LOCAL_ONLY,
            )
            stoppedArtifact = artifact
            // Only a failure outside the inner runCatching reaches onFailure, chiefly one from
            // closeStopped. It publishes StopFailed, rethrows, and leaves stoppedArtifact set.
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
                    throw failure
                }
            }
        }
    }

    /**
     * Clears an interruption only when readiness again has the same authority and all required
     * streams. Otherwise it returns false and the recording stays interrupted.
     */
    suspend fun acknowledgeInterruption(): Boolean {
        operationMutex.withLock {
            val recording = active ?: return false
            val readiness = input.readiness.value
            if (readiness?.authority != recording.readiness.authority || readiness == null ||
                !readiness.hasRequiredStreams
            ) return false
            // Checked again under stateMutex that this recording is still active and interrupted.
            // A degraded readiness at this point makes sensorCheckDegraded true, and nothing here
            // sets it back to false.
            return stateMutex.withLock {
                if (active !== recording || !recording.interrupted) return@withLock false
                if (readiness.degraded) recording.sensorCheckDegraded = true
                recording.interrupted = false
                recording.interruptedSide = null
                // The recording's flags are already cleared at this point. The published state
                // changes only if it is still Recording for the same frozen capture; otherwise the
                // method returns false.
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
        // Without a current scope there is nothing to list. Otherwise only entries matching the
        // scope's session generation are inspected.
        val scope = scopeProvider.currentScope() ?: return emptyList()
        val services = registry.real(scope.owner)
        return CaptureInterruptedRecordingJournal(services.files, services.owner)
            .inspectAll(scope.sessionGeneration)
    }

    // Returns the interrupted recording only if it belongs to the current session generation
    // and was not kept as a local draft.
    suspend fun interruptedRecording(clientSetId: String): CaptureInterruptedRecordingManifest? {
        val scope = scopeProvider.currentScope() ?: return null
        val services = registry.real(scope.owner)
        val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
        val manifest = journal.load(clientSetId)
        if (manifest != null && !manifest.retainedLocalDraft &&
            manifest.sessionGeneration == scope.sessionGeneration
        ) {
            return manifest
        }
        return null
    }

    suspend fun saveInterruptedRecording(
        clientSetId: String,
    ): CaptureInterruptedRecordingSave = operationMutex.withLock {
        // Throws while a capture is recording or stopped. A stale generation is returned as
        // GenerationMismatch, not thrown, so callers can tell it apart from NotFound.
        check(currentActiveRecording() == null && stoppedArtifact == null) {
            "A capture is still active or awaiting local recovery"
        }
        val scope = scopeProvider.currentScope()
            ?: return@withLock CaptureInterruptedRecordingSave.NotFound
        val services = registry.real(scope.owner)
        val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
        val manifest = journal.load(clientSetId)
            ?: return@withLock CaptureInterruptedRecordingSave.NotFound
        if (manifest.sessionGeneration != scope.sessionGeneration) {
            return@withLock CaptureInterruptedRecordingSave.GenerationMismatch
        }
        // The journal moves the entry into this owner's queue, and its result is returned as is.
        journal.save(clientSetId, services.queue)
    }

    suspend fun discardInterruptedRecording(
        clientSetId: String,
    ): CaptureInterruptedRecordingDiscard = operationMutex.withLock {
        // Same guards and outcomes as saveInterruptedRecording, ending in a journal discard.
        check(currentActiveRecording() == null && stoppedArtifact == null) {
            "A capture is still active or awaiting local recovery"
        }
        val scope = scopeProvider.currentScope()
            ?: return@withLock CaptureInterruptedRecordingDiscard.NotFound
        val services = registry.real(scope.owner)
        val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
        val manifest = journal.load(clientSetId)
            ?: return@withLock CaptureInterruptedRecordingDiscard.NotFound
        if (manifest.sessionGeneration != scope.sessionGeneration) {
            return@withLock CaptureInterruptedRecordingDiscard.GenerationMismatch
        }
        journal.discard(clientSetId)
    }

    suspend fun retry(
        owner: CaptureOwner,
        contextId: UUID,
        prescriptionId: UUID,
        ordinal: Int,
        purpose: CapturePurpose,
        clientSetId: String,
    ): CaptureAdvanceOutcome {
        // Setup runs under operationMutex and only launches the delivery. The await happens after
        // the lock is released, so other operations can proceed while the delivery runs.
        val task = operationMutex.withLock {
            // Every argument must match the stored snapshot exactly. A missing snapshot, another
            // owner, or changed linkage or target throws IllegalArgumentException before any state
            // changes.
            require(owner.mode == CaptureMode.REAL) { "Capture retry requires a real owner" }
            require(active == null && stoppedArtifact == null) {
                "A capture is recording or awaiting local recovery"
            }
            require(deliveryJob?.isActive != true) { "A capture delivery is still active" }
            val scope = scopeProvider.currentScope()
                ?: throw CancellationException("No current delivery scope")
            require(scope.owner.sameIdentity(owner)) { "Current capture scope has another owner" }
            val owned = registry.real(owner)
            val snapshot = owned.queue.load(clientSetId)
                ?: throw IllegalArgumentException("Capture snapshot does not exist")
            val context = snapshot.context
            require(context.owner.sameIdentity(owner)) { "Capture retry has another owner" }
            require(
                context.contextId == contextId &&
                    context.prescriptionId == prescriptionId,
            ) { "Capture retry linkage changed" }
            require(
                context.ordinal == ordinal &&
                    context.purpose == purpose,
            ) { "Capture retry target changed" }
            val token = UUID.randomUUID()
            setVisibleDelivery(token)
            updateState(CaptureSessionState.Delivering(context))
            val deliveryScope = scope
            // Started in callerScope and stored in deliveryJob, so invalidateAuthorization can
            // cancel it and a new start sees it as active.
            val delivery = callerScope.async(ioDispatcher) {
                retryDelivery(owned, context)
            }
            deliveryJob = delivery
            RetryTask(token, context, deliveryScope.sessionGeneration, delivery)
        }
        return try {
            val result = task.delivery.await()
            // After completion, the scope must still have the same owner and generation and the
            // token must still be visible. Otherwise the result becomes a CancellationException
            // and is published as DeliveryFailed, but only while the token is visible.
            requireRetryScope(owner, task.sessionGeneration)
            requireVisibleDelivery(task.token)
            updateStateIfCurrent(
                task.token,
                CaptureSessionState.Delivered(task.context, result),
            )
            result
        } catch (error: CancellationException) {
            updateStateIfCurrent(
                task.token,
                CaptureSessionState.DeliveryFailed(task.context, "Cancelled"),
            )
            throw error
        } catch (error: Throwable) {
            updateStateIfCurrent(
                task.token,
                CaptureSessionState.DeliveryFailed(
                    task.context,
                    error.javaClass.simpleName,
                ),
            )
            throw error
        } finally {
            // Clears only this retry's token, leaving a newer visible delivery untouched.
            clearVisibleDelivery(task.token)
        }
    }

    /**
     * A missing authority throws IllegalStateException; missing required streams throw
     * IllegalArgumentException.
     */
    private suspend fun requireReadyAuthority(): PhysicalCaptureReadiness {
        val readiness = input.readiness.value ?: throw IllegalStateException("No selected physical capture authority")
        require(readiness.hasRequiredStreams) { "Required physical streams are not ready" }
        return readiness
    }

    private suspend fun requireCurrentScope(authority: PhysicalCaptureAuthority): CaptureDeliveryScope {
        // An absent scope is raised as CancellationException; an owner or generation mismatch is
        // raised as IllegalArgumentException.
        val scope = scopeProvider.currentScope() ?: throw CancellationException("No current capture scope")
        require(scope.owner.sameIdentity(authority.owner)) { "Physical authority belongs to another owner" }
        require(scope.sessionGeneration == authority.sessionGeneration) { "Physical authority generation changed" }
        return scope
    }

    private suspend fun requireRetryScope(owner: CaptureOwner, generation: Long) {
        // Unlike requireCurrentScope, every mismatch here is a CancellationException, which retry
        // reports as DeliveryFailed.
        val scope = scopeProvider.currentScope() ?: throw CancellationException("No current capture scope")
        if (!scope.owner.sameIdentity(owner) || scope.sessionGeneration != generation) {
            throw CancellationException("Capture scope changed during retry")
        }
    }

    /**
     * Runs the common checks first, then a per-purpose requireShape. Each linkage field must equal
     * the value given, and any field not given must be null.
     */
    private fun validateRequest(
        request: CaptureStartRequest,
        authority: PhysicalCaptureAuthority,
        scope: CaptureDeliveryScope,
    ) {
        require(authority.owner.mode == CaptureMode.REAL) { "Real capture requires a real authority" }
        require(scope.owner.sameIdentity(authority.owner)) { "Capture scope changed" }
        require(scope.sessionGeneration == authority.sessionGeneration) { "Capture generation changed" }
        request.uploadMetadata.requireValid()
        // Upload metadata must name the same athlete and kit as the selected physical authority.
        require(request.uploadMetadata.athleteId.sameUuid(authority.owner.canonicalAthleteId)) {
            "Upload athlete differs from physical authority"
        }
        require(request.uploadMetadata.kitId.sameUuid(authority.kitId.toString())) {
            "Upload kit differs from selected physical authority"
        }
        require(
            request.uploadMetadata.liveCaptureId == null &&
                request.uploadMetadata.soloContextId == null &&
                request.uploadMetadata.soloContractVersion == null,
        ) { "Legacy live or solo fields are not supported by capture delivery" }
        when (request.purpose) {
            CapturePurpose.SESSION_PRESCRIPTION -> {
                // Only SESSION_PRESCRIPTION requires both assessment-advance fields.
                // CALIBRATION_STEP forbids only expectedRevision, and the other purposes forbid
                // both through requireNoAssessmentAdvance.
                require(request.expectedRevision != null && request.advanceIdempotencyKey != null) {
                    "Work capture needs frozen assessment revision and idempotency key"
                }
                requireShape(
                    request.uploadMetadata,
                    trainingSessionId = request.contextId.toString(),
                    prescriptionId = request.prescriptionId.toString(),
                    ordinal = request.ordinal,
                    origin = RawSetOrigin.PRESCRIBED,
                )
            }
            CapturePurpose.CALIBRATION_STEP -> {
                require(request.expectedRevision == null) { "Calibration capture does not carry an assessment revision" }
                require(request.uploadMetadata.trainingSessionId != null) { "Calibration capture needs training session" }
                // Passing the metadata's own trainingSessionId only requires it to be non-null,
                // while vbtCalibrationId must be the contextId string.
                requireShape(
                    request.uploadMetadata,
                    trainingSessionId = request.uploadMetadata.trainingSessionId,
                    prescriptionId = request.prescriptionId.toString(),
                    ordinal = request.ordinal,
                    origin = RawSetOrigin.PRESCRIBED,
                    calibrationId = request.contextId.toString(),
                )
            }
            CapturePurpose.DIRECT_CALIBRATION_STEP -> {
                // Example: contextId and prescriptionId both R means vbtDirectCalibrationId must
                // be "R" and setOrdinal must equal the request ordinal, with trainingSessionId,
                // prescriptionId and setOrigin all null.
                require(request.contextId == request.prescriptionId) { "Direct capture context must be its run" }
                request.requireNoAssessmentAdvance()
                requireShape(
                    request.uploadMetadata,
                    ordinal = request.ordinal,
                    directCalibrationId = request.contextId.toString(),
                )
            }
            CapturePurpose.REP_MAX_ATTEMPT -> {
                // Example: a rep-max attempt A with ordinal 1 needs vbtRepMaxAttemptId "A" and no
                // ordinal, origin, session or prescription in the metadata.
                require(request.contextId == request.prescriptionId && request.ordinal == 1) {
                    "Invalid rep-max capture linkage"
                }
                request.requireNoAssessmentAdvance()
                requireShape(request.uploadMetadata, repMaxAttemptId = request.contextId.toString())
            }
            CapturePurpose.FREE_SET -> {
                request.requireNoAssessmentAdvance()
                // Trainingsessionid and origin are passed through from the metadata, so
                // requireShape leaves them free and forces all other linkage to null. The checks
                // below then restrict that pair.
                requireShape(
                    request.uploadMetadata,
                    trainingSessionId = request.uploadMetadata.trainingSessionId,
                    origin = request.uploadMetadata.setOrigin,
                )
                require(
                    request.uploadMetadata.prescriptionId == null &&
                        request.uploadMetadata.setOrdinal == null &&
                        request.uploadMetadata.setType == null,
                ) { "Free capture cannot carry prescription, ordinal, or set type" }
                // Example: session "T" with EXTRA_SET passes, session "T" with PRESCRIBED fails,
                // and no session with no origin passes.
                require(
                    request.uploadMetadata.trainingSessionId == null ||
                        request.uploadMetadata.setOrigin == RawSetOrigin.EXTRA_SET,
                ) { "Linked free capture must be an extra set" }
                require(
                    request.uploadMetadata.trainingSessionId != null ||
                        request.uploadMetadata.setOrigin == null,
                ) { "Standalone free capture must omit origin" }
            }
            CapturePurpose.WARMUP_SET -> {
                request.requireNoAssessmentAdvance()
                requireShape(
                    request.uploadMetadata,
                    trainingSessionId = request.contextId.toString(),
                    ordinal = request.ordinal,
                    origin = RawSetOrigin.EXTRA_SET,
                    type = RawSetType.WARMUP,
                )
            }
            CapturePurpose.MEASUREMENT_SET -> {
                request.requireNoAssessmentAdvance()
                // measurementSessionId may be absent or equal to the contextId string. When it is
                // absent, persistStopped keeps the capture as an unbound measurement and does not
                // queue it.
                require(
                    request.uploadMetadata.measurementSessionId == null ||
                        request.uploadMetadata.measurementSessionId == request.contextId.toString(),
                ) { "Measurement session differs from capture context" }
                requireShape(request.uploadMetadata, measurementSessionId = request.uploadMetadata.measurementSessionId)
            }
        }
    }

    private fun CaptureStartRequest.requireNoAssessmentAdvance() {
        require(expectedRevision == null && advanceIdempotencyKey == null) {
            "Only work captures carry assessment advance fields"
        }
    }

    /**
     * Every default is null, so a caller states only the fields a purpose may carry.
     */
    private fun requireShape(
        metadata: RawSetUploadMetadata,
        trainingSessionId: String? = null,
        prescriptionId: String? = null,
        ordinal: Int? = null,
        origin: RawSetOrigin? = null,
        type: RawSetType? = null,
        calibrationId: String? = null,
        directCalibrationId: String? = null,
        repMaxAttemptId: String? = null,
        measurementSessionId: String? = null,
    ) {
        require(
            metadata.trainingSessionId == trainingSessionId &&
                metadata.prescriptionId == prescriptionId,
        ) { "Unexpected session linkage" }
        require(
            metadata.setOrdinal == ordinal &&
                metadata.setOrigin == origin &&
                metadata.setType == type,
        ) { "Unexpected set linkage" }
        require(
            metadata.vbtCalibrationId == calibrationId &&
                metadata.vbtDirectCalibrationId == directCalibrationId,
        ) { "Unexpected calibration linkage" }
        require(
            metadata.vbtRepMaxAttemptId == repMaxAttemptId &&
                metadata.measurementSessionId == measurementSessionId,
        ) { "Unexpected capture linkage" }
    }

    private fun watchReadiness(recording: ActiveRecording) {
        // Each readiness emission is handed to a ReadinessCollector bound to this recording, and
        // the job is kept in readinessJob so it can be cancelled.
        readinessJob = callerScope.launch {
            input.readiness.collect(ReadinessCollector(this@CaptureSessionCoordinator, recording))
        }
    }

    private suspend fun refreshReadiness(recording: ActiveRecording) {
        // Runs under stateMutex, the same lock acknowledgeInterruption uses to clear the flags.
        stateMutex.withLock { applyReadiness(recording, input.readiness.value) }
    }

    // A lost or changed authority, or missing streams, interrupts the recording; any such loss
    // or a degraded readiness also flags the sensor check.
    internal fun applyReadiness(recording: ActiveRecording, current: PhysicalCaptureReadiness?) {
        // Flags are only ever set here, never cleared. Example: same authority, all streams
        // present, degraded true gives no interruption but sets sensorCheckDegraded. A null
        // readiness interrupts and keeps the earlier interruptedSide.
        val ready = current?.authority == recording.readiness.authority &&
            current != null && current.hasRequiredStreams
        if (!ready) {
            recording.interrupted = true
            recording.interruptedSide = current?.interruptedSide ?: recording.interruptedSide
        }
        if (!ready || current?.degraded == true) {
            recording.sensorCheckDegraded = true
        }
    }

    private suspend fun closeReadinessWatcher() {
        // Joining waits for the collector to finish, so none of its readiness handling runs after
        // this returns.
        readinessJob?.cancelAndJoin()
        readinessJob = null
    }

    private suspend fun closeStopped(stopped: StoppedArtifact): CaptureArtifact {
        // Non-cancellable on IO, so closing the artifact completes even for a cancelled caller.
        return withContext(NonCancellable + ioDispatcher) {
            closeStoppedArtifact(stopped)
        }
    }

    // Closes the stopped artifact, builds its context, then either queues it for delivery or
    // retains it as an unbound measurement.
    private suspend fun persistStopped(stopped: StoppedArtifact): CaptureContext {
        val artifact = stopped
        // DELIVERABLE is checked here as well as in retryPersistStopped, so no path can queue a
        // local-only artifact.
        if (stopped.disposition != StoppedDisposition.DELIVERABLE) {
            throw IllegalArgumentException("Locally cancelled capture can never be queued or delivered")
        }
        val closedArtifact: CaptureArtifact
        try {
            closedArtifact = closeStopped(stopped)
        } catch (e: Throwable) {
            val frozen = artifact.recording.frozen
            val simpleName = e.javaClass.simpleName
            updateState(CaptureSessionState.StopFailed(frozen, simpleName))
            throw e
        }
        // The context is memoized on the artifact, so a retry after a queue failure reuses the
        // same checksum and metadata.
        var context = artifact.context
        if (context == null) {
            try {
                context = contextFor(artifact.recording, closedArtifact)
                artifact.context = context
            } catch (e: Throwable) {
                val frozen = artifact.recording.frozen
                val simpleName = e.javaClass.simpleName
                updateState(CaptureSessionState.StopFailed(frozen, simpleName))
                throw e
            }
        }
        // Queues everything except a MEASUREMENT_SET with no measurementSessionId. Example: a
        // measurement set linked to session M is queued, while one with a null session is retained
        // in the journal.
        if (context.purpose != CapturePurpose.MEASUREMENT_SET || context.uploadMetadata.measurementSessionId != null) {
            try {
                artifact.services.queue.enqueue(context)
            } catch (e: Throwable) {
                val simpleName = e.javaClass.simpleName
                updateState(CaptureSessionState.PersistenceFailed(context, simpleName))
                throw e
            }
            // Clearing the interrupted-recording journal is best effort; failures are ignored.
            runCatching {
                CaptureInterruptedRecordingJournal(artifact.services.files, artifact.services.owner)
                    .clear(context.clientSetId)
            }
        } else {
            try {
                val files = artifact.services.files
                val owner = artifact.services.owner
                val journal = CaptureInterruptedRecordingJournal(
                    files,
                    owner,
                )
                val clientSetId = context.clientSetId
                val uploadMetadata = context.uploadMetadata
                journal.retainUnboundMeasurement(clientSetId, uploadMetadata)
            } catch (e: Throwable) {
                val simpleName = e.javaClass.simpleName
                updateState(CaptureSessionState.PersistenceFailed(context, simpleName))
                throw e
            }
            // A retained measurement schedules no delivery, and the session returns to Idle.
            stoppedArtifact = null
            updateState(CaptureSessionState.Idle)
            return context
        }
        // Cleared before scheduling, since the capture is already in the queue at this point.
        stoppedArtifact = null
        val token: UUID = artifact.token
        val services: RealCaptureServices = artifact.services
        scheduleDelivery(token, services, context)
        return context
    }

    private suspend fun contextFor(
        recording: ActiveRecording,
        artifact: CaptureArtifact,
    ): CaptureContext = withContext(NonCancellable + ioDispatcher) {
        // Hashes the closed file on IO. sensorCheckDegraded is ORed, so true in either the request
        // or the recording yields true in the metadata.
        val checksum = sha256(artifact.path)
        CaptureContext(
            recording.readiness.authority.owner,
            recording.request.purpose,
            recording.request.contextId,
            recording.request.prescriptionId,
            recording.request.ordinal,
            recording.request.clientCaptureId,
            recording.request.uploadMetadata.copy(
                sensorCheckDegraded = recording.request.uploadMetadata.sensorCheckDegraded || recording.sensorCheckDegraded,
            ),
            checksum,
            recording.request.expectedRevision,
            recording.request.advanceIdempotencyKey,
        )
    }

    private suspend fun scheduleDelivery(
        token: UUID,
        services: RealCaptureServices,
        context: CaptureContext
    ) {
        // Refuses to overlap a running delivery. The token becomes visible before launch, so the
        // job's first Delivering update is accepted.
        check(deliveryJob?.isActive != true) { "A capture delivery is still active" }
        setVisibleDelivery(token)
        // Every state write in the job goes through updateStateIfCurrent. Once this token is
        // replaced or cleared, its outcome is no longer published.
        deliveryJob = callerScope.launch(ioDispatcher) {
            updateStateIfCurrent(token, CaptureSessionState.Delivering(context))
            try {
                val outcome = services.delivery.deliver(context)
                updateStateIfCurrent(token, CaptureSessionState.Delivered(context, outcome))
            } catch (cancellation: CancellationException) {
                // A cancellation is reported as DeliveryFailed with "Cancelled" while the token is
                // still visible, and is not rethrown.
                updateStateIfCurrent(token, CaptureSessionState.DeliveryFailed(context, "Cancelled"))
            } catch (error: Throwable) {
                updateStateIfCurrent(token, CaptureSessionState.DeliveryFailed(context, error.javaClass.simpleName))
            } finally {
                clearVisibleDelivery(token)
            }
        }
    }

    /**
     * Unconditional publish. Delivery paths use updateStateIfCurrent instead.
     */
    private suspend fun updateState(next: CaptureSessionState) {
        stateMutex.withLock { mutableState.value = next }
    }
    private fun installActiveRecording(recording: ActiveRecording) {
        synchronized(feedbackPublicationLock) {
            active = recording
            mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
        }
    }
    private fun currentActiveRecording(): ActiveRecording? {
        // Read under the monitor so it stays consistent with install and removal.
        synchronized(feedbackPublicationLock) { return active }
    }

    private fun removeActiveRecording(
        expected: ActiveRecording,
        resetFeedback: Boolean
    ): Boolean {
        synchronized(feedbackPublicationLock) {
            // An identity comparison, because ActiveRecording equality ignores the mutable body
            // fields.
            if (active !== expected) return false
            active = null
            if (resetFeedback) mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
            return true
        }
    }

    private fun takeActiveRecording(resetFeedback: Boolean): ActiveRecording? {
        synchronized(feedbackPublicationLock) {
            val current = active
            active = null
            if (resetFeedback) mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
            return current
        }
    }

    private fun resetLiveFeedback() {
        synchronized(feedbackPublicationLock) {
            mutableLiveFeedback.value = LiveCaptureFeedbackSnapshot()
        }
    }
    private suspend fun setVisibleDelivery(token: UUID) {
        stateMutex.withLock { visibleDeliveryToken = token }
    }

    // A null token clears whichever delivery is visible.
    private suspend fun clearVisibleDelivery(token: UUID? = null) {
        // Clears only when the token matches, unless the token is null.
        stateMutex.withLock { if (token == null || visibleDeliveryToken == token) visibleDeliveryToken = null }
    }

    private suspend fun requireVisibleDelivery(token: UUID) {
        stateMutex.withLock {
            // A cleared or replaced token is reported as cancellation, not failure.
            if (visibleDeliveryToken != token) throw CancellationException("Capture delivery was invalidated")
        }
    }

    /** Publishes [next] only while [token] is still the visible delivery. */
    private suspend fun updateStateIfCurrent(token: UUID, next: CaptureSessionState) {
        stateMutex.withLock {
            if (visibleDeliveryToken == token) {
                mutableState.value = next
            }
        }
    }

    private fun sha256(path: Path): String {
        // Rejects symbolic links and anything that is not a regular file. The file is then opened
        // with NOFOLLOW_LINKS as well.
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw IllegalArgumentException("Capture artifact is missing or unsafe")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte, giving 64 characters for a SHA-256 digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The mutable flags live in the body, so data-class equals, hashCode and copy ignore them, and
     * the code compares recordings by identity. frozen is computed once, at construction.
     */
    internal data class ActiveRecording(
        val token: UUID,
        val readiness: PhysicalCaptureReadiness,
        val scope: CaptureDeliveryScope,
        val request: CaptureStartRequest,
        val services: RealCaptureServices,
        val recorder: CaptureRecorder,
        val feedback: LiveCaptureFeedback,
        var subscriber: AutoCloseable? = null,
    ) {
        /**
         * All three start from the readiness captured at start. applyReadiness and
         * acknowledgeInterruption update them later.
         */
        var sensorCheckDegraded: Boolean = readiness.degraded
        var interrupted: Boolean = !readiness.hasRequiredStreams
        var interruptedSide: SensorSide? = readiness.interruptedSide
        val frozen = CaptureSessionFrozen(
            owner = readiness.authority.owner,
            sessionGeneration = readiness.authority.sessionGeneration,
            kitId = readiness.authority.kitId,
            pair = readiness.authority.pair,
            purpose = request.purpose,
            contextId = request.contextId,
            prescriptionId = request.prescriptionId,
            ordinal = request.ordinal,
            clientCaptureId = request.clientCaptureId,
            clientSetId = canonicalUuid(request.uploadMetadata.clientSetId),
            exerciseType = request.uploadMetadata.exerciseType,
        )
    }

    /**
     * Carries the generation seen at setup, so requireRetryScope can detect a scope change during
     * the await.
     */
    private data class RetryTask(
        val token: UUID,
        val context: CaptureContext,
        val sessionGeneration: Long,
        val delivery: Deferred<CaptureAdvanceOutcome>,
    )

    /**
     * Mutable, so the disposition change and the memoized context survive across persist attempts.
     */
    internal data class StoppedArtifact(
        val token: UUID,
        val services: RealCaptureServices,
        val recording: ActiveRecording,
        var disposition: StoppedDisposition,
        var artifact: CaptureArtifact? = null,
        var context: CaptureContext? = null,
        var recorderStopAttempted: Boolean = false,
    )

    /**
     * DELIVERABLE may be queued and delivered. LOCAL_ONLY is refused by persistStopped and
     * retryPersistStopped, and is only dismissed or dropped.
     */
    internal enum class StoppedDisposition { DELIVERABLE, LOCAL_ONLY }
}
