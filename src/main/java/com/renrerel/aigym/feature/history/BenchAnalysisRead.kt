/*
 * Decoded with kotlinx.serialization; snake_case JSON keys map to properties, and reps is always
 * required.
 */
package com.renrerel.aigym.feature.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields have no defaults, so their keys must still appear in the JSON unless the Json
 * configuration relaxes this.
 */
@Serializable
data class BenchAnalysisRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("set_id") val setId: String,
    val exercise: String,
    val applicability: String,
    @SerialName("summary_text") val summaryText: String?,
    val decision: BenchDecisionRead?,
    val stages: List<BenchFindingRead>?,
    val sides: List<BenchFindingRead>?,
    val trajectory: BenchFindingRead?,
    val reps: List<BenchRepRead>,
)
