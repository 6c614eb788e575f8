/*
 * Holds a decoded sensor binding: kit id, left and right sensor serials, revision and verification
 * time, read from snake_case JSON keys.
 */
package com.renrerel.aigym.feature.home.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * verifiedAt stays a raw string, since no date parsing happens here.
 */
@Serializable
data class SensorBindingRead(
    @SerialName("sensor_kit_id")
    val sensorKitId: String,
    @SerialName("left_sensor_serial")
    val leftSensorSerial: String,
    @SerialName("right_sensor_serial")
    val rightSensorSerial: String,
    val revision: Int,
    @SerialName("verified_at")
    val verifiedAt: String,
)
