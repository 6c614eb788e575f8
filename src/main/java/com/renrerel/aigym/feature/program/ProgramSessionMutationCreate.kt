/*
 * Holds the snake_case request body for a session mutation, validated when constructed.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramSessionMutationCreate(
    @SerialName("expected_revision")
    val expectedRevision: Int,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
) {
    init {
        // Revisions start at 1, so 0 or negative values throw IllegalArgumentException.
        require(expectedRevision >= 1)
        require(canonicalUuid(idempotencyKey))
    }
}
