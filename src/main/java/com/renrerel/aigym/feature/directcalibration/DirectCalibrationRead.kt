package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Load fields decode through WireDecimalSerializer into BigDecimal; id, result and revision may be
 * absent from the payload, decoding as null, null and 1.
 */
@Serializable
data class DirectCalibrationRead(
    @SerialName("contract_version")
    val contractVersion: String,
    val id: String? = null,
    val goal: String,
    val state: String,
    val revision: Int = 1,
    @SerialName("policy_version")
    val policyVersion: String,
    @SerialName("starting_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val startingLoadKg: BigDecimal,
    @SerialName("load_increment_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val loadIncrementKg: BigDecimal,
    val steps: List<DirectCalibrationStepRead>,
    val result: DirectCalibrationResultRead? = null,
)
