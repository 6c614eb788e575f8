/*
 * Payload for confirming a rep-max attempt, serialized by kotlinx.serialization under snake_case
 * JSON keys.
 */
package com.renrerel.aigym.feature.progress.repmax

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only confirmedReps has a default (null), so decoding accepts input that lacks its key.
 */
@Serializable
data class RepMaxAttemptConfirmCreate(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("declared_near_failure") val declaredNearFailure: Boolean,
    @SerialName("confirmed_reps") val confirmedReps: Int? = null,
    @SerialName("idempotency_key") val idempotencyKey: String,
)
