/*
 * Serializes one plate size, with its kilogram denomination encoded through WireDecimalSerializer
 * and its number of pairs, under snake_case wire names.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EquipmentPlate(
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("denomination_kg")
    val denominationKg: BigDecimal,
    @SerialName("pair_count") val pairCount: Int,
)
