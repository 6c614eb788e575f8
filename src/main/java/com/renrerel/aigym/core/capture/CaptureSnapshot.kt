/*
 * Holds a serializable capture-state snapshot whose init block rejects invalid instances, so
 * decoded or constructed values always carry schema version 1 and a positive sequence.
 */
package com.renrerel.aigym.core.capture

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class CaptureSnapshot(
    val schemaVersion: Int,
    val context: CaptureContext,
    val sequence: Long,
    val phase: CapturePhase,
    @Serializable(UuidAsStringSerializer::class)
    val acceptedSetId: UUID? = null,
) {
    init {
        require(schemaVersion == SCHEMA_VERSION) {
            "Unsupported capture snapshot schema version: $schemaVersion"
        }
        require(sequence > 0) { "sequence must be positive" }
        // && binds tighter than ||, so ACCEPTED_AWAITING_ADVANCE and FINALIZED need acceptedSetId,
        // PERSISTED and UPLOADING forbid it, and other phases allow either.
        require(phase != CapturePhase.ACCEPTED_AWAITING_ADVANCE && phase != CapturePhase.FINALIZED || acceptedSetId != null) {
            "$phase requires acceptedSetId"
        }
        require((phase != CapturePhase.PERSISTED && phase != CapturePhase.UPLOADING) || acceptedSetId == null) {
            "$phase cannot have acceptedSetId"
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
