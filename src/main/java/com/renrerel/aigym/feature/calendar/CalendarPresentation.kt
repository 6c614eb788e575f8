/*
 * Holds calendar view state as an immutable value made of a mode, an anchor date that fixes the
 * visible period, and a selected date. Every transition returns a copy. visibleRange derives the
 * period from mode and anchor, and periodTitle formats that period with a Russian locale. Picking
 * a date in month or year mode drills down one level to that date.
 */
package com.renrerel.aigym.feature.calendar

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.ranges.ClosedRange

data class CalendarPresentation(
    val mode: CalendarMode = CalendarMode.MONTH,
    val anchor: LocalDate = LocalDate.now(),
    val selectedDate: LocalDate = anchor,
) {
    val visibleRange: ClosedRange<LocalDate>
        get() = when (mode) {
            // A week runs Monday to Sunday, so for Wednesday 2024-05-15 the range is
            // 2024-05-13..2024-05-19.
            CalendarMode.WEEK -> anchor.with(DayOfWeek.MONDAY)..anchor.with(DayOfWeek.MONDAY).plusDays(6)
            CalendarMode.MONTH -> YearMonth.from(anchor).atDay(1)..YearMonth.from(anchor).atEndOfMonth()
            CalendarMode.YEAR -> LocalDate.of(anchor.year, 1, 1)..LocalDate.of(anchor.year, 12, 31)
        }

    /**
     * Moves the anchor by direction periods, and only in week mode does the selection move too, so
     * in month or year mode it may fall outside the new range.
     */
    fun shift(direction: Int): CalendarPresentation {
        val nextAnchor = when (mode) {
            CalendarMode.WEEK -> anchor.plusWeeks(direction.toLong())
            // plusMonths clamps the day, so an anchor of 31 January 2024 becomes 29 February 2024
            // and then 29 March on the next shift.
            CalendarMode.MONTH -> anchor.plusMonths(direction.toLong())
            CalendarMode.YEAR -> anchor.plusYears(direction.toLong())
        }
        val nextSelectedDate = if (mode == CalendarMode.WEEK) {
            selectedDate.plusWeeks(direction.toLong())
        } else {
            selectedDate
        }
        return copy(anchor = nextAnchor, selectedDate = nextSelectedDate)
    }

    /**
     * Resets the selection to the anchor, discarding a date chosen in the previous mode.
     */
    fun selectMode(value: CalendarMode): CalendarPresentation =
        copy(mode = value, selectedDate = anchor)

    /**
     * In week mode the selection just changes, month mode drills into the week containing the
     * date, and year mode drills into its month.
     */
    fun selectDate(value: LocalDate): CalendarPresentation =
        when (mode) {
            CalendarMode.WEEK -> copy(selectedDate = value)
            CalendarMode.MONTH -> copy(mode = CalendarMode.WEEK, anchor = value, selectedDate = value)
            CalendarMode.YEAR -> copy(mode = CalendarMode.MONTH, anchor = value, selectedDate = value)
        }

    fun periodTitle(today: LocalDate = LocalDate.now()): String =
        when (mode) {
            // The year is shown only when it differs from today's year, except for a week crossing
            // a year boundary, such as 30 December 2024 to 5 January 2025, which always prints
            // both years.
            CalendarMode.WEEK ->
                when {
                    visibleRange.start.year == visibleRange.endInclusive.year && visibleRange.start.month == visibleRange.endInclusive.month ->
                        "${visibleRange.start.dayOfMonth}–${visibleRange.endInclusive.dayOfMonth} ${visibleRange.endInclusive.month.getDisplayName(TextStyle.FULL, russian)}${if (visibleRange.endInclusive.year != today.year) " ${visibleRange.endInclusive.year}" else ""}"
                    // A week spanning two months of one year names both months, as in 29 April to
                    // 5 May.
                    visibleRange.start.year == visibleRange.endInclusive.year ->
                        "${visibleRange.start.dayOfMonth} ${visibleRange.start.month.getDisplayName(TextStyle.FULL, russian)} – ${visibleRange.endInclusive.dayOfMonth} ${visibleRange.endInclusive.month.getDisplayName(TextStyle.FULL, russian)}${if (visibleRange.endInclusive.year != today.year) " ${visibleRange.endInclusive.year}" else ""}"
                    else ->
                        "${visibleRange.start.dayOfMonth} ${visibleRange.start.month.getDisplayName(TextStyle.FULL, russian)} ${visibleRange.start.year} – ${visibleRange.endInclusive.dayOfMonth} ${visibleRange.endInclusive.month.getDisplayName(TextStyle.FULL, russian)} ${visibleRange.endInclusive.year}"
                }
            // The standalone month name is capitalised with the Russian locale before the year is
            // appended.
            CalendarMode.MONTH ->
                "${anchor.month.getDisplayName(TextStyle.FULL_STANDALONE, russian).replaceFirstChar { it.titlecase(russian) }}, ${anchor.year}"
            CalendarMode.YEAR -> anchor.year.toString()
        }

    companion object {
        /**
         * Locale shared by every title format.
         */
        private val russian = Locale("ru", "RU")
    }
}
