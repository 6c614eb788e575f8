/*
 * Describes one rep decoded from JSON: its number, three metrics, an optional sticking region, and
 * per-segment velocity and tilt lists.
 */
package com.renrerel.aigym.feature.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer maps each snake_case key to its property. Only stickingRegion accepts a
 * JSON null, and no property has a default value.
 */
@Serializable
data class BenchRepRead(
    @SerialName("rep_number") val repNumber: Int,
    @SerialName("mean_concentric_velocity_mps") val meanConcentricVelocityMps: BenchMetricRead,
    @SerialName("rom_m") val romM: BenchMetricRead,
    @SerialName("eccentric_duration_s") val eccentricDurationS: BenchMetricRead,
    @SerialName("sticking_region") val stickingRegion: String?,
    @SerialName("segment_velocities") val segmentVelocities: List<BenchSegmentVelocityRead>,
    @SerialName("segment_tilts") val segmentTilts: List<BenchSegmentTiltRead>,
)
