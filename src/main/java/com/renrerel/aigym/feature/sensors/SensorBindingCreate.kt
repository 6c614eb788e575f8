/*
 * Request body for creating a sensor binding, serialized with snake_case JSON keys; activationCode
 * and label are optional and default to null.
 */
package com.renrerel.aigym.feature.sensors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SensorBindingCreate(
    @SerialName("activation_code") val activationCode: String? = null,
    val code: String,
    val label: String? = null,
    @SerialName("left_sensor_serial") val leftSensorSerial: String,
    @SerialName("right_sensor_serial") val rightSensorSerial: String,
    @SerialName("idempotency_key") val idempotencyKey: String,
) {
    /**
     * Replaces the data-class default so only code and label print in full, while both serials,
     * the activation code and the idempotency key show as <redacted>.
     */
    override fun toString(): String =
        "SensorBindingCreate(code=$code, label=$label, leftSensorSerial=<redacted>, " +
            "rightSensorSerial=<redacted>, activationCode=<redacted>, idempotencyKey=<redacted>)"
}
