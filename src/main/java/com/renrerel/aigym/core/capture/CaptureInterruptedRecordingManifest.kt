/*
 * Stores what is needed to recover an interrupted real recording: owner, session generation, kit,
 * set identifiers, the frozen upload metadata and the raw CSV artifact name. The init block checks
 * every instance, including deserialized ones, and rejects fields that disagree with each other or
 * with the upload metadata. The companion's from builds a manifest from a start request and the
 * physical readiness result. It derives the set id and artifact name the same way init checks
 * them.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetUploadMetadata
import kotlinx.serialization.Serializable

/** Owner-scoped recovery manifest for an interrupted real recording. */
@Serializable
public data class CaptureInterruptedRecordingManifest(
    public val schemaVersion: Int,
    public val owner: CaptureOwner,
    public val sessionGeneration: Long,
    public val kitId: String,
    public val purpose: CapturePurpose,
    public val contextId: String,
    public val prescriptionId: String,
    public val ordinal: Int,
    public val clientCaptureId: String,
    public val clientSetId: String,
    public val rawArtifactFileName: String,
    public val uploadMetadata: RawSetUploadMetadata,
    public val sensorCheckDegraded: Boolean,
    public val expectedRevision: Int? = null,
    public val advanceIdempotencyKey: String? = null,
    public val retainedLocalDraft: Boolean = false,
    public val localDraftClientSessionId: String? = null,
    public val startedAtEpochMillis: Long,
) {
    init {
        // Only version 1 is accepted, so a stored manifest with any other version fails
        // construction when decoded.
        require(schemaVersion == SCHEMA_VERSION) {
            "Unsupported interrupted-recording schema version: $schemaVersion"
        }
        require(owner.mode == CaptureMode.REAL) {
            "Interrupted recording requires a real owner"
        }
        require(sessionGeneration >= 0L) {
            "sessionGeneration must not be negative"
        }
        require(ordinal >= 1) { "ordinal must be positive" }
        require(startedAtEpochMillis > 0L) {
            "startedAtEpochMillis must be positive"
        }
        // Null means no revision was supplied; zero or negative values are rejected.
        if (expectedRevision != null) {
            require(expectedRevision >= 1) {
                "expectedRevision must be positive"
            }
        }
        uploadMetadata.requireValid()
        // Each identity must match the frozen upload metadata, so a recovered upload is tied to
        // the same kit, athlete and set it was started with.
        require(kitId.sameUuid(uploadMetadata.kitId)) {
            "Manifest kit differs from frozen upload metadata"
        }
        require(owner.canonicalAthleteId.sameUuid(uploadMetadata.athleteId)) {
            "Manifest athlete differs from frozen upload metadata"
        }
        require(clientSetId.sameUuid(uploadMetadata.clientSetId)) {
            "Manifest client set differs from frozen upload metadata"
        }
        // Exact string match: a set id whose canonical form is X must use the artifact name
        // "X.csv".
        require(
            rawArtifactFileName == "${clientSetId.canonicalUuid()}$RAW_SUFFIX",
        ) {
            "Manifest raw artifact name does not match the owned client set identity"
        }
        // The results are discarded; these calls exist only for whatever checking canonicalUuid
        // does on each identifier.
        contextId.canonicalUuid()
        prescriptionId.canonicalUuid()
        clientCaptureId.canonicalUuid()
        advanceIdempotencyKey?.canonicalUuid()
        localDraftClientSessionId?.canonicalUuid()
    }

    /**
     * True for a measurement set whose metadata has no measurement session yet.
     */
    public val isUnboundLocalDraft: Boolean
        get() =
            purpose == CapturePurpose.MEASUREMENT_SET &&
                uploadMetadata.measurementSessionId == null

    public companion object {
        public const val SCHEMA_VERSION: Int = 1
        public const val RAW_SUFFIX: String = ".csv"

        public fun from(
            request: CaptureStartRequest,
            readiness: PhysicalCaptureReadiness,
            startedAtEpochMillis: Long,
        ): CaptureInterruptedRecordingManifest {
            // Owner, generation and kit come from the readiness authority, and the per-set
            // identifiers come from the request.
            val authority = readiness.authority
            return CaptureInterruptedRecordingManifest(
                schemaVersion = SCHEMA_VERSION,
                owner = authority.owner,
                sessionGeneration = authority.sessionGeneration,
                kitId = authority.kitId.toString(),
                purpose = request.purpose,
                contextId = request.contextId.toString(),
                prescriptionId = request.prescriptionId.toString(),
                ordinal = request.ordinal,
                clientCaptureId = request.clientCaptureId.toString(),
                clientSetId = request.uploadMetadata.clientSetId.canonicalUuid(),
                rawArtifactFileName =
                    "${request.uploadMetadata.clientSetId.canonicalUuid()}$RAW_SUFFIX",
                uploadMetadata = request.uploadMetadata,
                sensorCheckDegraded = readiness.degraded,
                expectedRevision = request.expectedRevision,
                advanceIdempotencyKey = request.advanceIdempotencyKey?.toString(),
                startedAtEpochMillis = startedAtEpochMillis,
            )
        }
    }
}
