/*
 * Groups completion time, headline, reps, tonnage and an optional load into one value visible only
 * within this file.
 */
package com.renrerel.aigym.feature.history

private data class CalendarValues(
    val completedAt: String,
    val headline: String,
    val reps: Int,
    val tonnage: String,
    val load: String?,
)
