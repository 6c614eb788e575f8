/*
 * Holds one bench segment's velocity reading, decoded with kotlinx.serialization, which maps
 * snake_case JSON keys onto these properties.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both velocity fields go through WireDecimalSerializer into nullable BigDecimal values rather
 * than floating-point types.
 */
@Serializable
data class BenchSegmentVelocityRead(
    val segment: String,
    val availability: String,
    @SerialName("mean_velocity_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val meanVelocityMps: BigDecimal?,
    @SerialName("min_velocity_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val minVelocityMps: BigDecimal?,
)
