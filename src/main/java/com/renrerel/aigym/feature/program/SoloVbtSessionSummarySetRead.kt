/*
 * Holds one set of a solo VBT session summary as decoded from JSON, mapping snake_case wire keys
 * to properties and reading the load through WireDecimalSerializer.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoloVbtSessionSummarySetRead(
    val ordinal: Int,
    @SerialName("source_set_id") val sourceSetId: String,
    @SerialName("actual_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val actualLoadKg: BigDecimal,
    @SerialName("accepted_rep_count") val acceptedRepCount: Int,
    @SerialName("assessment_state") val assessmentState: String,
    @SerialName("assessment_decision") val assessmentDecision: String,
)
