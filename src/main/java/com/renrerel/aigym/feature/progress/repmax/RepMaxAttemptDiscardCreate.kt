/*
 * Payload for discarding a rep-max attempt; unlike the confirm payload, neither field has a
 * default, so decoding needs both snake_case keys.
 */
package com.renrerel.aigym.feature.progress.repmax

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RepMaxAttemptDiscardCreate(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
)
