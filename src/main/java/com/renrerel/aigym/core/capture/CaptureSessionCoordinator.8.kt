package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetType
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.telemetry.CaptureArtifact
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CaptureSessionCoordinator(
    private val input: PhysicalCaptureInputSource,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val clock: CaptureTimeline = DeviceCaptureTimeline(),
    private val callerScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    ),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val stateMutex = Mutex()
    private var readinessJob: Job? = null

    private suspend fun requireReadyAuthority(): PhysicalCaptureReadiness {
        // A missing authority throws IllegalStateException, while missing streams fail the require
        // with IllegalArgumentException.
        val readiness = input.readiness.value ?: throw IllegalStateException("No selected physical capture authority")
        require(readiness.hasRequiredStreams) { "Required physical streams are not ready" }
        return readiness
    }

    private suspend fun requireCurrentScope(authority: PhysicalCaptureAuthority): CaptureDeliveryScope {
        // A missing scope throws CancellationException, which coroutines treat as cancellation
        // rather than a failure. An owner or generation mismatch below fails with
        // IllegalArgumentException instead.
        val scope = scopeProvider.currentScope() ?: throw CancellationException("No current capture scope")
        require(scope.owner.sameIdentity(authority.owner)) { "Physical authority belongs to another owner" }
        require(scope.sessionGeneration == authority.sessionGeneration) { "Physical authority generation changed" }
        return scope
    }

    private suspend fun requireRetryScope(owner: CaptureOwner, generation: Long) {
        val scope = scopeProvider.currentScope() ?: throw CancellationException("No current capture scope")
        // During a retry, an owner or generation change is also reported as cancellation, not as a
        // failure.
        if (!scope.owner.sameIdentity(owner) || scope.sessionGeneration != generation) {
            throw CancellationException("Capture scope changed during retry")
        }
    }

    private fun validateRequest(
        request: CaptureStartRequest,
        authority: PhysicalCaptureAuthority,
        scope: CaptureDeliveryScope,
    ) {
        require(authority.owner.mode == CaptureMode.REAL) { "Real capture requires a real authority" }
        require(scope.owner.sameIdentity(authority.owner)) { "Capture scope changed" }
        require(scope.sessionGeneration == authority.sessionGeneration) { "Capture generation changed" }
        request.uploadMetadata.requireValid()
        require(request.uploadMetadata.athleteId.sameUuid(authority.owner.canonicalAthleteId)) {
            "Upload athlete differs from physical authority"
        }
        require(request.uploadMetadata.kitId.sameUuid(authority.kitId.toString())) {
            "Upload kit differs from selected physical authority"
        }
        // These legacy fields must all be null for every purpose.
        require(
            request.uploadMetadata.liveCaptureId == null &&
                request.uploadMetadata.soloContextId == null &&
                request.uploadMetadata.soloContractVersion == null,
        ) { "Legacy live or solo fields are not supported by capture delivery" }
        when (request.purpose) {
            CapturePurpose.SESSION_PRESCRIPTION -> {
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
                // The training session is echoed from the metadata, so requireShape does not pin
                // it. The check above only makes it non-null.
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
                // Only the ordinal and direct calibration id may be set, so training session and
                // prescription must be absent.
                require(request.contextId == request.prescriptionId) { "Direct capture context must be its run" }
                request.requireNoAssessmentAdvance()
                requireShape(
                    request.uploadMetadata,
                    ordinal = request.ordinal,
                    directCalibrationId = request.contextId.toString(),
                )
            }
            CapturePurpose.REP_MAX_ATTEMPT -> {
                // Ordinal 1 is checked on the request only, because the metadata must still carry
                // no set ordinal.
                require(request.contextId == request.prescriptionId && request.ordinal == 1) {
                    "Invalid rep-max capture linkage"
                }
                request.requireNoAssessmentAdvance()
                requireShape(request.uploadMetadata, repMaxAttemptId = request.contextId.toString())
            }
            CapturePurpose.FREE_SET -> {
                request.requireNoAssessmentAdvance()
                // Session and origin are echoed from the metadata. The two checks below then tie
                // them together: a linked set must be an EXTRA_SET, and a standalone set must
                // carry no origin.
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
                // A measurement session id is optional, but when present it must equal the
                // context. Every other linkage field must be absent.
                require(
                    request.uploadMetadata.measurementSessionId == null ||
                        request.uploadMetadata.measurementSessionId == request.contextId.toString(),
                ) { "Measurement session differs from capture context" }
                requireShape(request.uploadMetadata, measurementSessionId = request.uploadMetadata.measurementSessionId)
            }
        }
    }

    /**
     * Only SESSION_PRESCRIPTION captures may carry the revision and idempotency key.
     */
    private fun CaptureStartRequest.requireNoAssessmentAdvance() {
        require(expectedRevision == null && advanceIdempotencyKey == null) {
            "Only work captures carry assessment advance fields"
        }
    }

    /**
     * Every linkage field must equal its argument exactly. Arguments that are left out default to
     * null, so their fields must be absent.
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
        readinessJob = callerScope.launch {
            input.readiness.collect { current ->
                stateMutex.withLock { applyReadiness(recording, current) }
            }
        }
    }

    private suspend fun refreshReadiness(recording: ActiveRecording) {
        stateMutex.withLock { applyReadiness(recording, input.readiness.value) }
    }

    // A lost or changed authority, or missing streams, interrupts the recording; any such loss
    // or a degraded readiness also flags the sensor check.
    private fun applyReadiness(recording: ActiveRecording, current: PhysicalCaptureReadiness?) {
        // The authority is compared before the null check, so a vanished readiness (null) never
        // counts as ready, because null never equals the recorded authority. The `current != null`
        // step lets `hasRequiredStreams` be read without a safe call.
        val ready = current?.authority == recording.readiness.authority &&
            current != null && current.hasRequiredStreams
        if (!ready) {
            recording.interrupted = true
            // The side already recorded is kept when the new readiness is null or names no side,
            // so a later update cannot clear it.
            recording.interruptedSide = current?.interruptedSide ?: recording.interruptedSide
        }
        // A degraded but otherwise ready update still flags the sensor check, and a later healthy
        // update never clears the flag.
        if (!ready || current?.degraded == true) {
            recording.sensorCheckDegraded = true
        }
    }

    private suspend fun closeReadinessWatcher() {
        // Joining waits for any readiness update already holding the mutex to finish, so no update
        // is applied after this returns.
        readinessJob?.cancelAndJoin()
        readinessJob = null
    }

    private suspend fun closeStopped(stopped: StoppedArtifact): CaptureArtifact {
        // NonCancellable lets the artifact finish closing on the IO dispatcher even if the calling
        // coroutine has been cancelled.
        return withContext(NonCancellable + ioDispatcher) {
            closeStoppedArtifact(stopped)
        }
    }

}
