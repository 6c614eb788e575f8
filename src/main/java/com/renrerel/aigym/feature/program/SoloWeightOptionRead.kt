/*
 * Decodes one solo weight option from snake_case JSON, reading both loads through
 * WireDecimalSerializer into BigDecimal and keeping the per-side plate list, reason and
 * recommended flag.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is absent; recommended needs no
 * SerialName because its key matches.
 */
@Serializable
data class SoloWeightOptionRead(
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("total_load_kg")
    val totalLoadKg: BigDecimal,
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("per_side_load_kg")
    val perSideLoadKg: BigDecimal,
    @SerialName("plates_per_side") val platesPerSide: List<PlateLayoutItem>,
    @SerialName("reason_code") val reasonCode: String,
    @SerialName("reason_text") val reasonText: String,
    val recommended: Boolean,
)
