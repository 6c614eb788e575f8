/*
 * Gates real-mode capture for one sensors scope, meaning one account and athlete, behind a
 * currency check before it reaches a capture session coordinator and that owner's delivery queue.
 * Every public operation calls requireCurrent first. Queue lookups and start call it again after
 * their suspending work, so a scope change during the call revokes the feature and throws instead
 * of returning the result. Revocation happens once: it sets isCurrent to false, cancels the
 * feature's own coroutine scope, and launches a single non-cancellable authorization invalidation
 * on a separate IO scope. Instances are built only through create, which returns null when the
 * scope no longer matches or the sensors expose no capture input.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The constructor is private, so every instance has passed the scope and capture-input checks in
 * create.
 */
class RealCaptureFeature private constructor(
    val scope: SensorsScope,
    private val sensors: RealSensorsFeature,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val registry: CaptureDeliveryRegistry,
    internal val coordinator: CaptureSessionCoordinator,
    parentScope: CoroutineScope,
) : AutoCloseable {
    /**
     * This job is a child of the parent's Job, so parent cancellation reaches it. Because it is a
     * SupervisorJob, cancelling featureScope in revoke stops only this feature's coroutines and
     * leaves the parent running. If the parent context has no Job, this one becomes a root.
     */
    private val featureJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val featureScope = CoroutineScope(parentScope.coroutineContext + featureJob)
    /**
     * The cleanup scope is deliberately not tied to the parent. Authorization invalidation can
     * therefore still run after the parent or featureScope is cancelled, and revoke cancels this
     * scope itself once that work ends.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This flag starts true and is set false only inside revoke. Nothing sets it back, so a
     * revoked instance stays unusable.
     */
    private val mutableCurrent = MutableStateFlow(true)
    private val lock = Any()
    /**
     * Both flags are read and written only while holding lock, which makes revoke idempotent when
     * called concurrently.
     */
    private var closed = false
    private var cleanupStarted = false
    val isCurrent: StateFlow<Boolean> = mutableCurrent.asStateFlow()
    /**
     * This is evaluated at construction, so it throws IllegalArgumentException if the sensors have
     * lost their capture input since create checked for it.
     */
    val readiness: StateFlow<PhysicalCaptureReadiness?> = coordinatorReadiness()
    val state: StateFlow<CaptureSessionState> = coordinator.state

    val liveFeedback: StateFlow<LiveCaptureFeedbackSnapshot> = coordinator.liveFeedback

    /**
     * True from recording until delivery ends, while the capture or its delivery needs the sensor
     * lease. Shared only while collected.
     */
    val captureLeaseOwned: StateFlow<Boolean> = coordinator.state
        .map { it.ownsCaptureLease() }
        .stateIn(parentScope, SharingStarted.WhileSubscribed(), coordinator.state.value.ownsCaptureLease())
    val sensorConnectionState: StateFlow<SensorsControllerState> = sensors.connectionState

    /**
     * The collector runs in featureScope, so revoke stops it. It receives every connection state
     * together with this instance.
     */
    init {
        featureScope.launch {
            sensors.connectionState.collect(ScopeRevocationCollector(this@RealCaptureFeature))
        }
    }

    /**
     * The second check runs after the coordinator has started. If the scope changed meanwhile, the
     * caller gets an exception, and revoke has already begun invalidating the coordinator's
     * authorization.
     */
    suspend fun start(request: CaptureStartRequest) {
        requireCurrent()
        coordinator.start(request)
        requireCurrent()
    }

    /**
     * Only the pre-check applies here; the coordinator's stop result is returned as is.
     */
    suspend fun stop(): CaptureContext? {
        requireCurrent()
        return coordinator.stop()
    }

    suspend fun cancelActive() {
        requireCurrent()
        coordinator.cancelActive()
    }

    suspend fun acknowledgeInterruption(): Boolean {
        requireCurrent()
        return coordinator.acknowledgeInterruption()
    }

    suspend fun retryPersistStopped(): CaptureContext? {
        requireCurrent()
        return coordinator.retryPersistStopped()
    }

    /**
     * First tries to dismiss a local stopped failure. Only when that returns false does it retry
     * persisting the stopped capture, and it discards that retry's result.
     */
    suspend fun recoverStoppedFailure() {
        requireCurrent()
        if (coordinator.dismissLocalFailure()) return
        coordinator.retryPersistStopped()
    }

    suspend fun dismissLocalStoppedFailure(): Boolean {
        requireCurrent()
        return coordinator.dismissLocalFailure()
    }

    suspend fun interruptedRecordings(): List<CaptureInterruptedRecordingInspection> {
        requireCurrent()
        return coordinator.interruptedRecordings()
    }

    suspend fun interruptedRecording(clientSetId: String): CaptureInterruptedRecordingManifest? {
        requireCurrent()
        return coordinator.interruptedRecording(clientSetId)
    }

    suspend fun saveInterruptedRecording(clientSetId: String): CaptureInterruptedRecordingSave? {
        requireCurrent()
        return coordinator.saveInterruptedRecording(clientSetId)
    }

    suspend fun discardInterruptedRecording(clientSetId: String): CaptureInterruptedRecordingDiscard {
        requireCurrent()
        return coordinator.discardInterruptedRecording(clientSetId)
    }

    /**
     * Rejects a snapshot from another owner or in a non-retryable phase before any of its context
     * fields reach the coordinator.
     */
    suspend fun retry(snapshot: CaptureSnapshot): CaptureAdvanceOutcome {
        requireCurrent()
        requireSnapshotBelongsToScope(snapshot)
        return coordinator.retry(
            owner = snapshot.context.owner,
            contextId = snapshot.context.contextId,
            prescriptionId = snapshot.context.prescriptionId,
            ordinal = snapshot.context.ordinal,
            purpose = snapshot.context.purpose,
            clientSetId = snapshot.context.clientSetId,
        )
    }

    /**
     * All pending lookups share this shape: pick the real-mode queue for the current owner, list
     * unfinished entries that match a purpose-specific filter, re-check currency, then take the
     * first entry. An empty list yields null.
     */
    suspend fun pendingMeasurement(sessionId: UUID): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner())
            .queue
            .listUnfinished(
                CaptureQueueFilter(
                    sessionId = sessionId,
                    purpose = CapturePurpose.MEASUREMENT_SET,
                ),
            )
            .also { requireCurrent() }
            .firstOrNull()
    }

    /**
     * The same attemptId fills both the session and prescription filter fields. Its null default
     * is passed through to the filter unchanged.
     */
    suspend fun pendingRepMax(attemptId: UUID? = null): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner())
            .queue
            .listUnfinished(
                CaptureQueueFilter(
                    sessionId = attemptId,
                    prescriptionId = attemptId,
                    purpose = CapturePurpose.REP_MAX_ATTEMPT,
                ),
            )
            .also { requireCurrent() }
            .firstOrNull()
    }

    /**
     * The run id fills both the session and prescription fields; ordinal narrows the match to one
     * step when given.
     */
    suspend fun pendingDirectCalibration(
        runId: UUID,
        ordinal: Int? = null,
    ): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner())
            .queue
            .listUnfinished(
                CaptureQueueFilter(
                    sessionId = runId,
                    prescriptionId = runId,
                    ordinal = ordinal,
                    purpose = CapturePurpose.DIRECT_CALIBRATION_STEP,
                ),
            )
            .also { requireCurrent() }
            .firstOrNull()
    }

    /**
     * Uses the same filter as pendingDirectCalibration but asks the queue for the latest finalized
     * entry instead of unfinished ones.
     */
    suspend fun finalizedDirectCalibration(
        runId: UUID,
        ordinal: Int? = null,
    ): CaptureSnapshot? {
        requireCurrent()
        val queue = registry.real(currentOwner()).queue
        val filter = CaptureQueueFilter(
            sessionId = runId,
            prescriptionId = runId,
            ordinal = ordinal,
            purpose = CapturePurpose.DIRECT_CALIBRATION_STEP,
        )
        return queue.latestFinalized(filter).also { requireCurrent() }
    }

    /**
     * Loads the snapshot by client set id. It returns null when nothing is stored or when the
     * stored purpose is not a direct calibration step. The purpose check happens only after
     * currency is confirmed.
     */
    suspend fun directCalibrationSnapshot(clientSetId: String): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner()).queue.load(clientSetId)
            .also { requireCurrent() }
            ?.takeIf { it.context.purpose == CapturePurpose.DIRECT_CALIBRATION_STEP }
    }

    /**
     * Unlike the direct calibration lookup, the calibration id fills only the session field and no
     * prescription id is set.
     */
    suspend fun pendingLegacyCalibration(
        calibrationId: UUID,
        ordinal: Int? = null,
    ): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner())
            .queue
            .listUnfinished(
                CaptureQueueFilter(
                    sessionId = calibrationId,
                    ordinal = ordinal,
                    purpose = CapturePurpose.CALIBRATION_STEP,
                ),
            )
            .also { requireCurrent() }
            .firstOrNull()
    }

    suspend fun legacyCalibrationSnapshot(clientSetId: String): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner()).queue.load(clientSetId)
            .also { requireCurrent() }
            ?.takeIf { it.context.purpose == CapturePurpose.CALIBRATION_STEP }
    }

    /**
     * prescriptionId is optional; when given, it narrows the program lookup to one prescription
     * within the session.
     */
    suspend fun pendingProgram(sessionId: UUID, prescriptionId: UUID? = null): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner())
            .queue
            .listUnfinished(
                CaptureQueueFilter(
                    sessionId = sessionId,
                    prescriptionId = prescriptionId,
                    purpose = CapturePurpose.SESSION_PRESCRIPTION,
                ),
            )
            .also { requireCurrent() }
            .firstOrNull()
    }

    /**
     * A free flow is matched only by its id, placed in the session field.
     */
    suspend fun pendingFree(flowId: UUID): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner())
            .queue
            .listUnfinished(
                CaptureQueueFilter(
                    sessionId = flowId,
                    purpose = CapturePurpose.FREE_SET,
                ),
            )
            .also { requireCurrent() }
            .firstOrNull()
    }

    /**
     * Finalized counterpart of pendingFree, using the same filter with latestFinalized.
     */
    suspend fun finalizedFree(flowId: UUID): CaptureSnapshot? {
        requireCurrent()
        val queue = registry.real(currentOwner()).queue
        val filter = CaptureQueueFilter(
            sessionId = flowId,
            purpose = CapturePurpose.FREE_SET,
        )
        return queue.latestFinalized(filter).also { requireCurrent() }
    }

    /**
     * prescriptionId has no default, so callers must pass it explicitly, even as null.
     */
    suspend fun pendingWarmup(
        sessionId: UUID,
        prescriptionId: UUID?,
        ordinal: Int? = null,
    ): CaptureSnapshot? {
        requireCurrent()
        return registry.real(currentOwner()).queue.listUnfinished(
            CaptureQueueFilter(
                sessionId = sessionId,
                prescriptionId = prescriptionId,
                ordinal = ordinal,
                purpose = CapturePurpose.WARMUP_SET,
            ),
        ).also { requireCurrent() }.firstOrNull()
    }

    /**
     * Finalized counterpart of pendingProgram, with the same filter.
     */
    suspend fun finalizedProgram(sessionId: UUID, prescriptionId: UUID? = null): CaptureSnapshot? {
        requireCurrent()
        val queue = registry.real(currentOwner()).queue
        val filter = CaptureQueueFilter(
            sessionId = sessionId,
            prescriptionId = prescriptionId,
            purpose = CapturePurpose.SESSION_PRESCRIPTION,
        )
        return queue.latestFinalized(filter).also { requireCurrent() }
    }

    /**
     * Finalized counterpart of pendingRepMax, again using attemptId for both the session and
     * prescription fields.
     */
    suspend fun finalizedRepMax(attemptId: UUID? = null): CaptureSnapshot? {
        requireCurrent()
        val queue = registry.real(currentOwner()).queue
        val filter = CaptureQueueFilter(
            sessionId = attemptId,
            prescriptionId = attemptId,
            purpose = CapturePurpose.REP_MAX_ATTEMPT,
        )
        return queue.latestFinalized(filter).also { requireCurrent() }
    }

    /**
     * Closing is the same as revoking, so calling close repeatedly or after a failed currency
     * check has no further effect.
     */
    override fun close() {
        revoke()
    }

    /**
     * The lock ensures that only the first caller gets shouldCleanup true. featureScope is
     * cancelled on every call, outside the lock. Invalidation runs under NonCancellable so it
     * finishes even if cleanupScope is cancelled. The finally block then cancels cleanupScope, so
     * one coroutine launches and then the scope ends.
     */
    internal fun revoke() {
        val shouldCleanup = synchronized(lock) {
            if (closed) return@synchronized false
            closed = true
            mutableCurrent.value = false
            if (cleanupStarted) return@synchronized false
            cleanupStarted = true
            true
        }
        featureScope.cancel()
        if (shouldCleanup) {
            cleanupScope.launch {
                try {
                    withContext(NonCancellable) {
                        coordinator.invalidateAuthorization()
                    }
                } finally {
                    cleanupScope.cancel()
                }
            }
        }
    }

    /**
     * The check fails when this instance has already been revoked, or when the provider no longer
     * matches the captured scope. Revoking before throwing means later calls fail on the flag
     * alone.
     */
    private suspend fun requireCurrent() {
        if (!isCurrent.value || !scopeProvider.matches(scope)) {
            revoke()
            throw IllegalStateException("Real capture scope is no longer current")
        }
    }

    /**
     * The owner is rebuilt from the fixed scope on every call and is always in REAL mode.
     */
    private fun currentOwner(): CaptureOwner =
        CaptureOwner(
            accountId = scope.accountId,
            athleteId = scope.athleteId,
            mode = CaptureMode.REAL,
        )

    /**
     * Both checks use require, so a mismatched owner or a FINALIZED or TERMINAL_ATTENTION snapshot
     * throws IllegalArgumentException, unlike the IllegalStateException thrown by requireCurrent.
     */
    private fun requireSnapshotBelongsToScope(snapshot: CaptureSnapshot) {
        require(snapshot.context.owner.sameIdentity(currentOwner())) {
            "Capture snapshot belongs to another owner"
        }
        require(
            snapshot.phase != CapturePhase.FINALIZED &&
                snapshot.phase != CapturePhase.TERMINAL_ATTENTION,
        ) { "Capture snapshot is not retryable" }
    }

    /**
     * Five states count as holding the lease: recording, stopping, the two failure states after
     * stop, and delivering. Every other state maps to false.
     */
    private fun CaptureSessionState.ownsCaptureLease(): Boolean =
        this is CaptureSessionState.Recording ||
            this is CaptureSessionState.Stopping ||
            this is CaptureSessionState.StopFailed ||
            this is CaptureSessionState.PersistenceFailed ||
            this is CaptureSessionState.Delivering

    /**
     * Returns the sensors' own readiness flow and throws IllegalArgumentException if there is no
     * capture input.
     */
    private fun coordinatorReadiness(): StateFlow<PhysicalCaptureReadiness?> =
        requireNotNull(sensors.captureInput()?.readiness) {
            "Sensors feature has no physical capture input"
        }

    companion object {
        /**
         * Returns null on a scope mismatch or when no capture input is present. The scope is
         * checked again after the coordinator is built, so a switch during setup never produces an
         * instance.
         */
        suspend fun create(
            sensors: RealSensorsFeature,
            scopeProvider: CaptureDeliveryScopeProvider,
            registry: CaptureDeliveryRegistry,
            parentScope: CoroutineScope,
        ): RealCaptureFeature? {
            if (!scopeProvider.matches(sensors.scope)) return null
            val input = sensors.captureInput() ?: return null
            val coordinator = CaptureSessionCoordinator(
                registry = registry,
                input = input,
                scopeProvider = scopeProvider,
                callerScope = parentScope,
            )
            // The scope may have changed while the coordinator was being set up.
            if (!scopeProvider.matches(sensors.scope)) {
                // The coordinator is discarded here, so its authorization is invalidated before
                // returning null rather than being left usable.
                coordinator.invalidateAuthorization()
                return null
            }
            return RealCaptureFeature(
                scope = sensors.scope,
                sensors = sensors,
                scopeProvider = scopeProvider,
                registry = registry,
                coordinator = coordinator,
                parentScope = parentScope,
            )
        }
    }
}
