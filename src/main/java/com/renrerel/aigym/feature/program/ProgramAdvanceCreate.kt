/*
 * Request body pairing the current session id with an idempotency key.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramAdvanceCreate(
    @SerialName("current_session_id") val currentSessionId: String,
    @SerialName("idempotency_key") val idempotencyKey: String,
) {
    /**
     * Throws IllegalArgumentException, also during deserialization, unless canonicalUuid accepts
     * both strings.
     */
    init {
        require(canonicalUuid(currentSessionId))
        require(canonicalUuid(idempotencyKey))
    }
}
