/*
 * Holds the per-day values that calendarDetail turns into a workout.
 */
package com.renrerel.aigym.feature.history

internal data class CalendarValues(
    val completedAt: String,
    val headline: String,
    val reps: Int,
    val tonnage: String,
    val load: String?,
)
