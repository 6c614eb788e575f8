/*
 * Pairs a height in meters with an orientation quaternion read together.
 */
package com.renrerel.aigym.telemetry

data class StreamedRegisters(
    val heightMeters: Double,
    val quaternion: SensorQuaternion,
)
