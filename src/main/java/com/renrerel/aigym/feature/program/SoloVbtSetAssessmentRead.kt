/*
 * Describes the JSON form of one set assessment as read from the wire, mapping snake_case keys
 * onto Kotlin properties and passing every decimal through WireDecimalSerializer into BigDecimal.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is absent, while the five nullable decimals
 * default to null and may be omitted. The keys for ordinal, revision, state and decision match
 * their property names exactly. State and decision are plain strings, so any value decodes without
 * error.
 */
@Serializable
data class SoloVbtSetAssessmentRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("training_session_id") val trainingSessionId: String,
    @SerialName("prescription_id") val prescriptionId: String,
    @SerialName("source_set_id") val sourceSetId: String,
    val ordinal: Int,
    val revision: Int,
    @SerialName("rest_seconds") val restSeconds: Int,
    @SerialName("velocity_loss_cap_pct")
    @Serializable(with = WireDecimalSerializer::class)
    val velocityLossCapPct: BigDecimal,
    val state: String,
    val decision: String,
    @SerialName("stop_current_set") val stopCurrentSet: Boolean,
    @SerialName("velocity_loss_pct")
    @Serializable(with = WireDecimalSerializer::class)
    val velocityLossPct: BigDecimal? = null,
    @SerialName("next_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val nextLoadKg: BigDecimal? = null,
    @SerialName("first_eligible_mcv_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val firstEligibleMcvMps: BigDecimal? = null,
    @SerialName("best_eligible_mcv_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val bestEligibleMcvMps: BigDecimal? = null,
    @SerialName("adjustment_pct")
    @Serializable(with = WireDecimalSerializer::class)
    val adjustmentPct: BigDecimal? = null,
)
