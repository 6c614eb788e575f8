/*
 * Holds one serializable strength milestone record, mapping snake_case wire keys onto Kotlin
 * properties.
 */
package com.renrerel.aigym.feature.home.model

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four decimal values go through WireDecimalSerializer because kotlinx.serialization has no
 * built-in BigDecimal serializer; revision has no SerialName, so its wire key is its property
 * name.
 */
@Serializable
data class SoloVbtStrengthMilestoneRead(
    @SerialName("source_estimate_id") val sourceEstimateId: String,
    @SerialName("personal_best_kg") @Serializable(with = WireDecimalSerializer::class) val personalBestKg: BigDecimal,
    @SerialName("target_kg") @Serializable(with = WireDecimalSerializer::class) val targetKg: BigDecimal,
    @SerialName("lower_kg") @Serializable(with = WireDecimalSerializer::class) val lowerKg: BigDecimal,
    @SerialName("fraction") @Serializable(with = WireDecimalSerializer::class) val fraction: BigDecimal,
    val revision: Int,
)
