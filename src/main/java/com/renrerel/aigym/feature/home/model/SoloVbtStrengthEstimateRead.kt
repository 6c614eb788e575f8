/*
 * Holds one strength estimate computed from a completed set, decoded with kotlinx.serialization
 * from snake_case JSON keys into camelCase properties.
 */
package com.renrerel.aigym.feature.home.model

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three kilogram amounts need WireDecimalSerializer because kotlinx.serialization has no
 * built-in BigDecimal serializer. Confidence and createdAt stay raw strings, so nothing here
 * parses or checks them.
 */
@Serializable
data class SoloVbtStrengthEstimateRead(
    val id: String,
    @SerialName("source_set_id") val sourceSetId: String,
    @SerialName("completed_reps") val completedReps: Int,
    @SerialName("actual_load_kg") @Serializable(with = WireDecimalSerializer::class) val actualLoadKg: BigDecimal,
    @SerialName("estimate_raw_kg") @Serializable(with = WireDecimalSerializer::class) val estimateRawKg: BigDecimal,
    @SerialName("estimate_display_kg") @Serializable(with = WireDecimalSerializer::class) val estimateDisplayKg: BigDecimal,
    val confidence: String,
    @SerialName("formula_version") val formulaVersion: String,
    @SerialName("declared_near_failure") val declaredNearFailure: Boolean,
    @SerialName("created_at") val createdAt: String,
)
