/*
 * Holds one solo VBT session summary decoded with kotlinx.serialization: its place in the program,
 * its sets and completed totals.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.math.BigDecimal

@Serializable
data class SoloVbtSessionSummaryRead(
    @SerialName("training_session_id") val trainingSessionId: String,
    val completion: String,
    @SerialName("program_session_ordinal") val programSessionOrdinal: Int,
    @SerialName("program_session_total") val programSessionTotal: Int,
    val goal: String,
    val sets: List<SoloVbtSessionSummarySetRead>,
    @SerialName("completed_sets") val completedSets: Int,
    @SerialName("completed_reps") val completedReps: Int,
    @Serializable(with = WireDecimalSerializer::class)
    @SerialName("tonnage_kg") val tonnageKg: BigDecimal,
)
