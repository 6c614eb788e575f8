/*
 * Pairs one plate denomination in kilograms with a count of pairs, for serialized exchange.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * BigDecimal has no built-in serializer, so the denomination goes through WireDecimalSerializer.
 */
@Serializable
data class PlateLayoutItem(
    @SerialName("denomination_kg")
    @Serializable(with = WireDecimalSerializer::class) val denominationKg: BigDecimal,
    @SerialName("pair_count") val pairCount: Int,
)
