/*
 * Holds one calendar day as decoded from JSON: its date text, its workouts and optional
 * peak-intensity values.
 */
package com.renrerel.aigym.feature.calendar

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both intensity fields default to null, so a day whose JSON omits them still decodes, and the
 * percent is read into a BigDecimal through WireDecimalSerializer.
 */
@Serializable
data class WorkoutCalendarDayRead(
    val date: String,
    val workouts: List<WorkoutCalendarItemRead>,
    @SerialName("max_intensity") val maxIntensity: String? = null,
    @SerialName("max_intensity_percent")
    @Serializable(with = WireDecimalSerializer::class) val maxIntensityPercent: BigDecimal? = null,
)
