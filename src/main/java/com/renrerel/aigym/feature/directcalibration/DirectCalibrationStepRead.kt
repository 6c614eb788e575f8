package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One step in a direct-calibration session. [eligibleMcvMps] and
 * [rejectionCode] are optional and default to null when absent.
 */
@Serializable
data class DirectCalibrationStepRead(
    val ordinal: Int,
    @SerialName("load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val loadKg: BigDecimal,
    @SerialName("target_reps_min")
    val targetRepsMin: Int,
    @SerialName("target_reps_max")
    val targetRepsMax: Int,
    @SerialName("target_reps_default")
    val targetRepsDefault: Int,
    val state: String,
    @SerialName("set_id")
    val setId: String? = null,
    @SerialName("eligible_mcv_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val eligibleMcvMps: BigDecimal? = null,
    @SerialName("rejection_code")
    val rejectionCode: String? = null,
)
