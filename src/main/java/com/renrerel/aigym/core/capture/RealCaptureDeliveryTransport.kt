/*
 * Checks a capture's frozen context against its raw-set upload metadata, uploads the verified
 * bytes, and then turns the accepted set into a purpose-specific advance outcome for real
 * (non-demo) owners. Both public entry points run validateFrozenContext first, so a mismatched
 * context fails with IllegalArgumentException before any remote call is made. The advance step
 * dispatches on CapturePurpose. Assessment, calibration, direct calibration and rep-max fetch
 * remote state with the same expected session generation and require each echoed identifier to
 * match the capture. Free, warmup and measurement sets build their outcome locally without a
 * remote call.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetType
import com.renrerel.aigym.core.network.RawSetUploadBoundary
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationBoundary
import com.renrerel.aigym.feature.home.context.HomeContextApi
import com.renrerel.aigym.feature.program.ProgramAssessmentBoundary
import com.renrerel.aigym.feature.program.ProgramAssessmentCreate
import com.renrerel.aigym.feature.progress.repmax.RepMaxBoundary

import java.math.BigDecimal
import java.util.UUID

/**
 * Transport for CaptureMode.REAL only; every boundary it holds is called with the capture owner's
 * canonical athlete id.
 */
class RealCaptureDeliveryTransport(
    private val rawUpload: RawSetUploadBoundary,
    private val homeContext: HomeContextApi,
    private val directCalibrations: DirectCalibrationBoundary,
    private val repMax: RepMaxBoundary,
    private val assessments: ProgramAssessmentBoundary,
) : CaptureDeliveryTransport<CaptureAdvanceOutcome> {
    /**
     * validateFrozenContext separately requires the owner's mode to be REAL, so this value and the
     * owner check must stay aligned.
     */
    override val mode = CaptureMode.REAL

    /**
     * Returns the set id from the upload service only if it is a canonical UUID string. Otherwise
     * it throws, even though the bytes may already have been sent.
     */
    override suspend fun upload(
        context: CaptureContext,
        verifiedBytes: ByteArray,
        expectedGeneration: Long,
    ): UUID {
        validateFrozenContext(context)
        return strictUuid(
            rawUpload.upload(
                metadata = context.uploadMetadata,
                fileName = "${context.clientSetId}.csv",
                bytes = verifiedBytes,
                expectedSessionGeneration = expectedGeneration,
            ),
            "raw upload set id",
        )
    }

    /**
     * Re-validates the context because advance can be called without a prior upload in the same
     * instance. Each branch receives the accepted set id and generation unchanged.
     */
    override suspend fun advance(
        context: CaptureContext,
        acceptedSetId: UUID,
        expectedGeneration: Long,
    ): CaptureAdvanceOutcome {
        validateFrozenContext(context)
        return when (context.purpose) {
            CapturePurpose.SESSION_PRESCRIPTION -> assess(context, acceptedSetId, expectedGeneration)
            CapturePurpose.CALIBRATION_STEP -> calibration(context, acceptedSetId, expectedGeneration)
            CapturePurpose.DIRECT_CALIBRATION_STEP -> directCalibration(
                context,
                acceptedSetId,
                expectedGeneration,
            )
            CapturePurpose.REP_MAX_ATTEMPT -> repMax(context, acceptedSetId, expectedGeneration)
            CapturePurpose.FREE_SET -> CaptureAdvanceOutcome.FreeSetRecorded(acceptedSetId)
            // Warmups report only the capture ordinal; the accepted set id is not included in this
            // outcome.
            CapturePurpose.WARMUP_SET -> CaptureAdvanceOutcome.WarmupRecorded(context.ordinal)
            CapturePurpose.MEASUREMENT_SET -> CaptureAdvanceOutcome.MeasurementRecorded(
                sessionId = context.contextId,
                setId = acceptedSetId,
            )
        }
    }

    /**
     * Validation already guaranteed the revision and idempotency key are non-null. These
     * requireNotNull calls give non-null values for the request and fail loudly if that order is
     * broken.
     */
    private suspend fun assess(
        context: CaptureContext,
        acceptedSetId: UUID,
        generation: Long,
    ): CaptureAdvanceOutcome.Assessment {
        val expectedRevision = requireNotNull(context.expectedRevision) { "Work capture needs expected revision" }
        val advanceIdempotencyKey = requireNotNull(context.advanceIdempotencyKey) {
            "Work capture needs advance idempotency key"
        }
        val result = assessments.assess(
            athleteId = context.owner.canonicalAthleteId,
            sessionId = context.contextId.toString(),
            prescriptionId = context.prescriptionId.toString(),
            request = ProgramAssessmentCreate(
                sourceSetId = acceptedSetId.toString(),
                expectedRevision = expectedRevision,
                idempotencyKey = advanceIdempotencyKey.toString(),
            ),
            expectedSessionGeneration = generation,
        )
        // All four checks compare the server's echo as strings against the capture's UUIDs via
        // toString, which is lowercase canonical. An uppercase echo of the same id would therefore
        // fail.
        require(result.trainingSessionId == context.contextId.toString()) {
            "Assessment session differs from capture"
        }
        require(result.prescriptionId == context.prescriptionId.toString()) {
            "Assessment prescription differs from capture"
        }
        require(result.sourceSetId == acceptedSetId.toString()) {
            "Assessment source set differs from upload"
        }
        require(result.ordinal == context.ordinal) { "Assessment ordinal differs from capture" }
        return CaptureAdvanceOutcome.Assessment(result)
    }

    /**
     * A missing active calibration is not an error here; it yields Calibration(null), unlike
     * directCalibration, which throws.
     */
    private suspend fun calibration(
        context: CaptureContext,
        acceptedSetId: UUID,
        generation: Long,
    ): CaptureAdvanceOutcome.Calibration {
        val active = homeContext.activeCalibration(
            athleteId = context.owner.canonicalAthleteId,
            expectedSessionGeneration = generation,
        ) ?: return CaptureAdvanceOutcome.Calibration(null)
        require(active.id == context.contextId.toString()) {
            "Active calibration differs from capture"
        }
        // Compares with the metadata's session id, because the context's contextId is the
        // calibration id for this purpose.
        require(active.trainingSessionId == context.uploadMetadata.trainingSessionId) {
            "Calibration session differs from capture"
        }
        // singleOrNull fails both when no step matches and when two steps share the same
        // prescription and ordinal, so duplicates are rejected too.
        val step = active.steps.singleOrNull {
            it.prescriptionId == context.prescriptionId.toString() &&
                it.setOrdinal == context.ordinal
        } ?: error("Calibration source step differs from capture")
        require(step.setId == acceptedSetId.toString()) {
            "Calibration source set differs from upload"
        }
        return CaptureAdvanceOutcome.Calibration(active)
    }

    private suspend fun directCalibration(
        context: CaptureContext,
        acceptedSetId: UUID,
        generation: Long,
    ): CaptureAdvanceOutcome.DirectCalibration {
        // After a successful upload the direct calibration is expected to still be active, so null
        // is treated as a failure.
        val active = requireNotNull(
            directCalibrations.active(
                athleteId = context.owner.canonicalAthleteId,
                generation = generation,
            ),
        ) { "Direct calibration disappeared after upload" }
        require(active.id == context.contextId.toString()) {
            "Active direct calibration differs from capture"
        }
        // Steps are matched by ordinal alone, because the prescription id of a direct capture
        // equals its run id.
        val step = active.steps.singleOrNull { it.ordinal == context.ordinal }
            ?: error("Direct calibration step differs from capture")
        require(step.setId == acceptedSetId.toString()) {
            "Direct calibration source set differs from upload"
        }
        return CaptureAdvanceOutcome.DirectCalibration(active)
    }

    private suspend fun repMax(
        context: CaptureContext,
        acceptedSetId: UUID,
        generation: Long,
    ): CaptureAdvanceOutcome.RepMax {
        val result = repMax.review(
            athleteId = context.owner.canonicalAthleteId,
            attemptId = context.contextId.toString(),
            expectedSessionGeneration = generation,
        )
        // The attempt id is compared ignoring case, but the upload binding id on the next check
        // must match exactly.
        require(result.id.equals(context.contextId.toString(), ignoreCase = true)) { "Rep-max attempt differs from capture" }
        require(result.uploadBinding.vbtRepMaxAttemptId == context.contextId.toString()) {
            "Rep-max binding differs from capture"
        }
        require(result.sourceSetId == acceptedSetId.toString()) { "Rep-max source set differs from upload" }
        // compareTo ignores BigDecimal scale, so a load of 100.0 matches 100.00, which equals()
        // would reject.
        require(result.loadKg.compareTo(BigDecimal(context.uploadMetadata.weight)) == 0) {
            "Rep-max load differs from capture"
        }
        return CaptureAdvanceOutcome.RepMax(result)
    }

    /**
     * Enforces that metadata linkage fields correspond exactly to the capture purpose. Because
     * requireShape defaults every field to null, any linkage a branch does not pass must be
     * absent.
     */
    private fun validateFrozenContext(context: CaptureContext) {
        require(context.owner.mode == CaptureMode.REAL) { "Real delivery requires a real owner" }
        val metadata = context.uploadMetadata
        require(metadata.athleteId == context.owner.canonicalAthleteId) {
            "Upload athlete differs from capture owner"
        }
        require(metadata.clientSetId == context.clientSetId) {
            "Upload client set id differs from capture"
        }
        // Every purpose rejects metadata carrying live-capture or solo fields.
        require(
            metadata.liveCaptureId == null &&
                metadata.soloContextId == null &&
                metadata.soloContractVersion == null,
        ) { "Legacy live or solo fields are not supported by capture delivery" }
        when (context.purpose) {
            CapturePurpose.SESSION_PRESCRIPTION -> {
                require(context.expectedRevision != null && context.advanceIdempotencyKey != null) {
                    "Work capture needs frozen assessment revision and idempotency key"
                }
                metadata.requireShape(
                    trainingSessionId = context.contextId.toString(),
                    prescriptionId = context.prescriptionId.toString(),
                    ordinal = context.ordinal,
                    origin = RawSetOrigin.PRESCRIBED,
                )
            }
            CapturePurpose.CALIBRATION_STEP -> {
                // Passing the metadata's own trainingSessionId makes that field pass any value in
                // requireShape. The check below then requires it to be non-null.
                metadata.requireShape(
                    trainingSessionId = metadata.trainingSessionId,
                    prescriptionId = context.prescriptionId.toString(),
                    ordinal = context.ordinal,
                    origin = RawSetOrigin.PRESCRIBED,
                    vbtCalibrationId = context.contextId.toString(),
                )
                require(metadata.trainingSessionId != null) {
                    "Calibration capture needs training session"
                }
            }
            CapturePurpose.DIRECT_CALIBRATION_STEP -> {
                // For direct calibration and rep-max captures, the prescription slot must repeat
                // the context id.
                require(context.prescriptionId == context.contextId) {
                    "Direct capture context must be its run"
                }
                metadata.requireShape(
                    ordinal = context.ordinal,
                    vbtDirectCalibrationId = context.contextId.toString(),
                )
            }
            CapturePurpose.REP_MAX_ATTEMPT -> {
                require(context.prescriptionId == context.contextId) {
                    "Rep-max capture context must be its attempt"
                }
                // Rep-max metadata carries no set ordinal, but the context ordinal is pinned to 1.
                require(context.ordinal == 1) { "Rep-max capture ordinal must be one" }
                metadata.requireShape(vbtRepMaxAttemptId = context.contextId.toString())
            }
            CapturePurpose.FREE_SET -> {
                // Session id and origin are passed through as-is, so requireShape only forces the
                // other linkage fields to be null. The two requires below then constrain session
                // and origin together.
                metadata.requireShape(
                    trainingSessionId = metadata.trainingSessionId,
                    origin = metadata.setOrigin,
                )
                require(
                    metadata.prescriptionId == null &&
                        metadata.setOrdinal == null &&
                        metadata.setType == null,
                ) { "Free capture cannot carry prescription, ordinal, or set type" }
                // For example, session "s1" with origin PRESCRIBED fails here, while no session
                // with no origin passes both checks.
                require(
                    metadata.trainingSessionId == null ||
                        metadata.setOrigin == RawSetOrigin.EXTRA_SET,
                ) { "Linked free capture must be an extra set" }
                require(
                    metadata.trainingSessionId != null || metadata.setOrigin == null,
                ) { "Standalone free capture must omit origin" }
            }
            CapturePurpose.WARMUP_SET -> metadata.requireShape(
                trainingSessionId = context.contextId.toString(),
                ordinal = context.ordinal,
                origin = RawSetOrigin.EXTRA_SET,
                type = RawSetType.WARMUP,
            )
            CapturePurpose.MEASUREMENT_SET -> metadata.requireShape(
                measurementSessionId = context.contextId.toString(),
            )
        }
        // Calibration is exempt only from the idempotency-key rule: it may carry an advance key
        // but never a revision. It returns early to skip the stricter check below.
        if (context.purpose == CapturePurpose.CALIBRATION_STEP) {
            require(context.expectedRevision == null) {
                "Calibration capture does not carry an assessment revision"
            }
            return
        }
        // Every other non-work purpose must carry neither an assessment revision nor an
        // idempotency key.
        if (context.purpose != CapturePurpose.SESSION_PRESCRIPTION) {
            require(context.expectedRevision == null && context.advanceIdempotencyKey == null) {
                "Only work captures carry assessment advance fields"
            }
        }
    }

    /**
     * Compares each of nine linkage fields on the metadata against the expected value, with null
     * meaning the field must be absent. The first mismatch throws with a message naming that
     * field.
     */
    private fun RawSetUploadMetadata.requireShape(
        trainingSessionId: String? = null,
        prescriptionId: String? = null,
        ordinal: Int? = null,
        origin: RawSetOrigin? = null,
        type: RawSetType? = null,
        vbtCalibrationId: String? = null,
        vbtDirectCalibrationId: String? = null,
        vbtRepMaxAttemptId: String? = null,
        measurementSessionId: String? = null,
    ) {
        require(this.trainingSessionId == trainingSessionId) { "Unexpected training session linkage" }
        require(this.prescriptionId == prescriptionId) { "Unexpected prescription linkage" }
        require(setOrdinal == ordinal) { "Unexpected set ordinal linkage" }
        require(setOrigin == origin) { "Unexpected set origin linkage" }
        require(setType == type) { "Unexpected set type linkage" }
        require(this.vbtCalibrationId == vbtCalibrationId) { "Unexpected calibration linkage" }
        require(this.vbtDirectCalibrationId == vbtDirectCalibrationId) {
            "Unexpected direct calibration linkage"
        }
        require(this.vbtRepMaxAttemptId == vbtRepMaxAttemptId) { "Unexpected rep-max linkage" }
        require(this.measurementSessionId == measurementSessionId) {
            "Unexpected measurement linkage"
        }
    }

    /**
     * UUID.fromString accepts loose forms such as "1-1-1-1-1" or uppercase hex. A round-trip
     * through toString gives the lowercase canonical form, so only input already in that exact
     * form passes.
     */
    private fun strictUuid(value: String, label: String): UUID {
        // A parse failure becomes IllegalStateException via error, while a non-canonical form
        // raises IllegalArgumentException from require.
        val parsed = runCatching { UUID.fromString(value) }.getOrNull()
            ?: error("$label must be a UUID")
        require(value == parsed.toString()) { "$label must be a canonical UUID" }
        return parsed
    }
}
