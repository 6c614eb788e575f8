/*
 * Models a sensor kit decoded from snake_case fields; requireValid checks the record and returns
 * this same instance, so it can be chained after decoding.
 */
package com.renrerel.aigym.feature.sensors

import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SensorKit(
    val id: String,
    @SerialName("owner_user_id") val ownerUserId: String,
    val code: String,
    val label: String?,
    @SerialName("left_sensor_serial") val leftSensorSerial: String,
    @SerialName("right_sensor_serial") val rightSensorSerial: String,
    val status: SensorKitStatus,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
) {
    fun requireValid(): SensorKit {
        // Round-tripping through UUID demands canonical lowercase text: uppercase fails the
        // require, and malformed text throws from fromString.
        require(id == UUID.fromString(id).toString())
        require(ownerUserId == UUID.fromString(ownerUserId).toString())
        require(code.isNotBlank())
        require(leftSensorSerial.isNotBlank() && rightSensorSerial.isNotBlank())
        // Parsed only so that a timestamp not in ISO offset form throws; the results are
        // discarded.
        OffsetDateTime.parse(createdAt)
        OffsetDateTime.parse(updatedAt)
        return this
    }
}
