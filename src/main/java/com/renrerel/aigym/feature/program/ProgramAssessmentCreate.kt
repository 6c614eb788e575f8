/*
 * Serializable request body with snake_case wire names; requireValid uses require, so it throws
 * IllegalArgumentException when either id is not a canonical UUID or expectedRevision is below 1.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramAssessmentCreate(
    @SerialName("source_set_id")
    val sourceSetId: String,
    @SerialName("expected_revision")
    val expectedRevision: Int,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
) {
    fun requireValid() {
        require(canonicalUuid(sourceSetId)) { "source_set_id must be a UUID" }
        require(expectedRevision >= 1) { "expected_revision must be positive" }
        require(canonicalUuid(idempotencyKey)) { "idempotency_key must be a UUID" }
    }
}
