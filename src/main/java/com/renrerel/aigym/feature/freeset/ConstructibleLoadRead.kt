/*
 * Describes one plate-built weight decoded from snake_case JSON keys, pairing total and per-side
 * kilograms with the plates on each side.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both weights pass through WireDecimalSerializer into BigDecimal, not floating point.
 */
@Serializable
data class ConstructibleLoadRead(
    @SerialName("total_load_kg") @Serializable(with = WireDecimalSerializer::class) val totalLoadKg: BigDecimal,
    @SerialName("per_side_load_kg") @Serializable(with = WireDecimalSerializer::class) val perSideLoadKg: BigDecimal,
    @SerialName("plates_per_side") val platesPerSide: List<PlateLayoutItem>,
)
