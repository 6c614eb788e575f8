/*
 * Describes one training session's decoded JSON payload, mapping snake_case wire keys onto
 * camelCase properties.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two decimal fields decode through WireDecimalSerializer into nullable BigDecimal values.
 * options has no default, so a payload missing that key fails to decode.
 */
@Serializable
data class SoloWeightRecommendationRead(
    @SerialName("contract_version")
    val contractVersion: String,
    @SerialName("training_session_id")
    val trainingSessionId: String,
    val state: String,
    @SerialName("unavailable_reason")
    val unavailableReason: String?,
    @SerialName("e1rm_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val e1rmKg: BigDecimal?,
    @SerialName("load_percentage")
    @Serializable(with = WireDecimalSerializer::class)
    val loadPercentage: BigDecimal?,
    val options: List<SoloWeightOptionRead>
)
