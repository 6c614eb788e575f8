/*
 * One plate denomination with its pair count for JSON; WireDecimalSerializer converts
 * denomination_kg to and from a BigDecimal, and pair_count stays an Int.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer

import java.math.BigDecimal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlateLayoutItem(
    @SerialName("denomination_kg") @Serializable(WireDecimalSerializer::class) val denominationKg: BigDecimal,
    @SerialName("pair_count") val pairCount: Int,
)
