/*
 * Holds one calibration step decoded with kotlinx.serialization, which maps snake_case wire keys
 * to these properties and reads the three decimal fields through WireDecimalSerializer into
 * BigDecimal.
 */
package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property from ordinal through state has no default, so decoding fails if any of those keys
 * is missing; the five nullable fields fall back to null when their keys are absent.
 */
@Serializable
data class CalibrationStepRead(
    val ordinal: Int,
    @SerialName("prescription_id") val prescriptionId: String,
    @SerialName("set_ordinal") val setOrdinal: Int,
    @SerialName("load_percentage") @Serializable(with = WireDecimalSerializer::class) val loadPercentage: BigDecimal,
    @SerialName("load_kg") @Serializable(with = WireDecimalSerializer::class) val loadKg: BigDecimal,
    @SerialName("target_reps_min") val targetRepsMin: Int,
    @SerialName("target_reps_max") val targetRepsMax: Int,
    @SerialName("target_reps_default") val targetRepsDefault: Int,
    val state: String,
    @SerialName("algorithm_version") val algorithmVersion: String? = null,
    @SerialName("analysis_schema_version") val analysisSchemaVersion: String? = null,
    @SerialName("eligible_mcv_mps") @Serializable(with = WireDecimalSerializer::class) val eligibleMcvMps: BigDecimal? = null,
    @SerialName("rejection_code") val rejectionCode: String? = null,
    @SerialName("set_id") val setId: String? = null,
)
