/*
 * Holds one workout's history card, decoded by kotlinx.serialization from snake_case JSON keys;
 * completedAt may be null, and field values are checked separately by requireValid.
 */
package com.renrerel.aigym.feature.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryCardRead(
    @SerialName("workout_id") val workoutId: String,
    @SerialName("completed_at") val completedAt: String?,
    @SerialName("title") val title: String,
    @SerialName("status") val status: String,
    @SerialName("exercise_summaries") val exerciseSummaries: List<ExerciseSummaryRead>,
)
