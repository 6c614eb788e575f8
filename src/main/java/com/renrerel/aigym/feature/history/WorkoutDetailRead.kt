/*
 * Decoded form of one workout's detail, where SerialName maps each snake_case JSON key to its
 * property.
 */
package com.renrerel.aigym.feature.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * completedAt is the only property that accepts a JSON null.
 */
@Serializable
data class WorkoutDetailRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("workout_id") val workoutId: String,
    val status: String,
    @SerialName("completed_at") val completedAt: String?,
    val exercises: List<ExerciseSummaryRead>,
    @SerialName("bench_analysis_set_ids") val benchAnalysisSetIds: List<String>,
)
