/*
 * Payload for replacing one side's sensor, encoded with kotlinx.serialization.
 */
package com.renrerel.aigym.feature.sensors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only side keeps its property name as its key; the other three fields are renamed to snake_case.
 */
@Serializable
data class SensorBindingReplace(
    @SerialName("expected_revision")
    val expectedRevision: Int,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
    val side: SensorSide,
    @SerialName("sensor_serial")
    val sensorSerial: String,
)
