/*
 * Serializable request body pairing an expected revision with an idempotency key, validated on
 * construction.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramControlCreate(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
) {
    init {
        // Revision 0 throws IllegalArgumentException; 1 is the lowest accepted value.
        require(expectedRevision >= 1)
        require(canonicalUuid(idempotencyKey))
    }
}
