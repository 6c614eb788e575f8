/*
 * Declares the suspending fetch of an athlete's workout calendar over a date range.
 */
package com.renrerel.aigym.feature.calendar

import java.time.LocalDate

interface CalendarApi {
    suspend fun calendar(
        athleteId: String,
        from: LocalDate,
        to: LocalDate,
        generation: Long,
    ): WorkoutCalendarRead
}
