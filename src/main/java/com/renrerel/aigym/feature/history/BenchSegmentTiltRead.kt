/*
 * Holds one bench segment's tilt reading, decoded with kotlinx.serialization, which maps
 * snake_case JSON keys onto these properties.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The median tilt is parsed by WireDecimalSerializer into a BigDecimal, and both it and the lower
 * side may be null.
 */
@Serializable
data class BenchSegmentTiltRead(
    val segment: String,
    val availability: String,
    @SerialName("median_tilt_deg")
    @Serializable(with = WireDecimalSerializer::class)
    val medianTiltDeg: BigDecimal?,
    @SerialName("lower_side")
    val lowerSide: String?,
)
