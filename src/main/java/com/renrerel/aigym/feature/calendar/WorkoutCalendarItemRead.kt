/*
 * Holds one workout calendar entry decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to properties and reading decimals through WireDecimalSerializer as BigDecimal.
 */
package com.renrerel.aigym.feature.calendar

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs workout_id, kind, name and date; other absent keys become null, and date stays an
 * unparsed string.
 */
@Serializable
data class WorkoutCalendarItemRead(
    @SerialName("workout_id") val workoutId: String,
    val kind: String,
    val name: String,
    val date: String,
    val intensity: String? = null,
    @SerialName("intensity_percent") @Serializable(with = WireDecimalSerializer::class)
    val intensityPercent: BigDecimal? = null,
    @SerialName("max_weight_kg") @Serializable(with = WireDecimalSerializer::class)
    val maxWeightKg: BigDecimal? = null,
    @SerialName("baseline_1rm_kg") @Serializable(with = WireDecimalSerializer::class)
    val baseline1RmKg: BigDecimal? = null,
    @SerialName("assessment_unavailable_reason") val assessmentUnavailableReason: String? = null,
)
