/*
 * Checks that a fetched workout calendar covers exactly the requested date range and parses its
 * date strings strictly. Every date string goes through parseCalendarDate, and any failed check
 * throws IllegalArgumentException.
 */
package com.renrerel.aigym.feature.calendar

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlin.ranges.ClosedRange

fun WorkoutCalendarRead.requireExactRange(expected: ClosedRange<LocalDate>): WorkoutCalendarRead {
    require(contractVersion == "solo-mvp-parallel-v1")
    require(parseCalendarDate(dateFrom) == expected.start)
    require(parseCalendarDate(dateTo) == expected.endInclusive)
    // The count is inclusive: a range from 1 to 7 March needs 6 + 1 = 7 day entries.
    require(days.size.toLong() == ChronoUnit.DAYS.between(expected.start, expected.endInclusive) + 1L)
    // Days must be consecutive; every workout id must be a UUID in lowercase canonical form.
    days.fold(expected.start) { date, day ->
        require(parseCalendarDate(day.date) == date)
        // The fold carries the expected date, starting at the range start and advancing one day
        // per entry, and each workout must carry its own day's date.
        day.workouts.forEach { workout ->
            require(
                parseCalendarDate(workout.date) == date &&
                    runCatching { UUID.fromString(workout.workoutId).toString() == workout.workoutId.lowercase(Locale.ROOT) }.getOrDefault(false),
            )
        }; date.plusDays(1)
    }
    return this
}

fun WorkoutCalendarItemRead.calendarKind(): CalendarWorkoutKind = CalendarWorkoutKind.fromWire(kind)
/**
 * Any kind that fromWire maps to UNKNOWN is treated as not actionable.
 */
fun WorkoutCalendarItemRead.isActionable(): Boolean = calendarKind() != CalendarWorkoutKind.UNKNOWN

fun parseCalendarDate(value: String): LocalDate {
    // The pattern admits only four-digit years with two-digit month and day, and 2024-02-30 passes
    // it but fails parsing, surfacing as IllegalArgumentException like the require checks.
    require(value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
    return try {
        LocalDate.parse(value)
    } catch (exception: DateTimeParseException) {
        throw IllegalArgumentException("invalid calendar date", exception)
    }
}
