/*
 * Describes a measurement session decoded from snake_case JSON keys, including its totals and its
 * nested sets.
 */
package com.renrerel.aigym.feature.measurement

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under the default Json configuration each key must be present;
 * finished_at may hold null.
 */
@Serializable
data class MeasurementSessionRead(
    val id: String,
    @SerialName("workout_id") val workoutId: String,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("client_session_id") val clientSessionId: String,
    val name: String,
    val status: String,
    @SerialName("started_at") val startedAt: String,
    @SerialName("finished_at") val finishedAt: String?,
    @SerialName("set_count") val setCount: Int,
    @SerialName("total_reps") val totalReps: Int,
    @SerialName("total_tonnage_kg") val totalTonnageKg: Double,
    val sets: List<MeasurementSetRead>,
)
