/*
 * Request body pairing the revision the caller expects with an idempotency key, sent as snake_case
 * JSON.
 */
package com.renrerel.aigym.feature.sensors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SensorBindingMutation(
    @SerialName("expected_revision") val expectedRevision: Int,
    @SerialName("idempotency_key") val idempotencyKey: String,
)
