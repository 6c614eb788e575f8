/*
 * Holds one bench metric reading: an availability string plus an optional decimal value.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * The value field may be null and needs WireDecimalSerializer, since kotlinx.serialization has no
 * built-in BigDecimal serializer.
 */
@Serializable
data class BenchMetricRead(
    val availability: String,
    @Serializable(with = WireDecimalSerializer::class) val value: BigDecimal?,
)
