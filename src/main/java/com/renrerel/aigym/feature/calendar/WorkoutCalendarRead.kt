/*
 * Serializable calendar range read from snake_case JSON keys: a contract version, start and end
 * date strings, and the per-day entries.
 */
package com.renrerel.aigym.feature.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkoutCalendarRead(
    @SerialName("contract_version") val contractVersion: String,
    @SerialName("date_from") val dateFrom: String,
    @SerialName("date_to") val dateTo: String,
    val days: List<WorkoutCalendarDayRead>,
)
