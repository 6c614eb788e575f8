/*
 * Builds a calendar for any requested range from fixed in-code fixtures, without any network call.
 * calendar walks each day from start to endInclusive and looks up that day's items by ISO date
 * string. It emits one day entry per date, so a three-day range yields three entries even when
 * none match. item turns the optional decimal strings into BigDecimal before building each read
 * item.
 */
package com.renrerel.aigym.feature.calendar

import java.math.BigDecimal
import java.time.LocalDate
import kotlin.ranges.ClosedRange

object DemoCalendarApi {
    fun calendar(range: ClosedRange<LocalDate>): WorkoutCalendarRead {
        // The keys must match LocalDate.toString output. Fixtures outside the requested range are
        // simply never looked up.
        val fixtures = mapOf(
            "2026-10-03" to listOf(
                item("31000000-0000-4000-8000-000000000001", "VBT", "Жим лёжа",
                    "2026-10-03", "LOW", "52", "65", "125", null),
            ),
            "2026-10-05" to listOf(
                item("31000000-0000-4000-8000-000000000002", "VBT", "Жим лёжа",
                    "2026-10-05", "MEDIUM", "72", "90", "125", null),
            ),
            "2026-10-06" to listOf(
                item("31000000-0000-4000-8000-000000000004", "MEASUREMENT",
                    "Жим лёжа", "2026-10-06", null, null, null, "125",
                    "NO_RECORDED_LOAD"),
                item("31000000-0000-4000-8000-000000000005", "VBT",
                    "Жим узким хватом", "2026-10-06", null, null, "70", null,
                    "NO_BASELINE"),
            ),
            "2026-10-07" to listOf(
                item("31000000-0000-4000-8000-000000000003", "VBT", "Жим лёжа",
                    "2026-10-07", "HIGH", "84", "105", "125", null),
            ),
        )
        return WorkoutCalendarRead(
            "solo-mvp-parallel-v1",
            range.start.toString(),
            range.endInclusive.toString(),
            generateSequence(range.start) { day ->
                if (day == range.endInclusive) null else day.plusDays(1)
            }.map { day ->
                val items = fixtures[day.toString()].orEmpty()
                // The day's intensity and percent come from its first item alone. If that item has
                // null values, the day gets null even when later items carry values.
                WorkoutCalendarDayRead(day.toString(), items,
                    items.firstOrNull()?.intensity, items.firstOrNull()?.intensityPercent)
            }.toList(),
        )
    }

    /**
     * Null strings stay null; non-null ones go through the BigDecimal string constructor, which
     * throws NumberFormatException on malformed text.
     */
    private fun item(
        id: String, kind: String, name: String, date: String,
        intensity: String?, percent: String?, maxWeight: String?,
        baseline: String?, unavailableReason: String?,
    ) = WorkoutCalendarItemRead(id, kind, name, date, intensity,
        percent?.let(::BigDecimal), maxWeight?.let(::BigDecimal),
        baseline?.let(::BigDecimal), unavailableReason)
}
