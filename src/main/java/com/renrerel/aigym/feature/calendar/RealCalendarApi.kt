/*
 * Fetches one athlete's workout calendar for a date range by sending an authenticated GET through
 * the shared HTTP client and decoding the reply into WorkoutCalendarRead.
 */
package com.renrerel.aigym.feature.calendar

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import java.time.LocalDate

class RealCalendarApi(private val client: HttpApiClient) : CalendarApi {
    /**
     * LocalDate.toString writes ISO yyyy-MM-dd text for date_from and date_to, and generation goes
     * to the client unchanged as expectedSessionGeneration.
     */
    override suspend fun calendar(
        athleteId: String,
        from: LocalDate,
        to: LocalDate,
        generation: Long,
    ): WorkoutCalendarRead = client.request(
        method = "GET",
        path = ApiPaths.workoutCalendar(athleteId),
        authenticated = true,
        query = mapOf(
            "date_from" to from.toString(),
            "date_to" to to.toString(),
        ),
        expectedSessionGeneration = generation,
        serializer = WorkoutCalendarRead.serializer(),
    )
}
