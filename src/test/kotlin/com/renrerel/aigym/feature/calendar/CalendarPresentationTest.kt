/*
 * Checks CalendarPresentation, a value holding a mode, an anchor date and a selected date.
 * visibleRange covers the whole Monday-to-Sunday week, month or year around the anchor. shift
 * moves the anchor by whole periods, and selectDate drills down from year to month to week. In
 * week mode selectDate moves only the selection, and selectMode resets it to the anchor.
 */
package com.renrerel.aigym.feature.calendar

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class CalendarPresentationTest {
    /**
     * 4 October 2026 is a Sunday, the last day of its Monday-based week, so it tests the week
     * edge.
     */
    private val sunday = LocalDate.of(2026, 10, 4)

    @Test
    fun eachModeShowsItsWholePeriod() {
        val week = CalendarPresentation(CalendarMode.WEEK, sunday)
        // A Sunday belongs to the week that began on the Monday before it.
        assertEquals(LocalDate.of(2026, 9, 28)..LocalDate.of(2026, 10, 4), week.visibleRange)
        // Changing only the mode over the same anchor widens the range to the anchor's month, then
        // its year.
        assertEquals(LocalDate.of(2026, 10, 1)..LocalDate.of(2026, 10, 31), week.copy(mode = CalendarMode.MONTH).visibleRange)
        assertEquals(LocalDate.of(2026, 1, 1)..LocalDate.of(2026, 12, 31), week.copy(mode = CalendarMode.YEAR).visibleRange)
    }

    @Test
    fun movesGoOnePeriodAndOnlyWeeksCarryTheSelection() {
        // One week back from Sunday 4 October lands on Sunday 27 September, and in week mode the
        // selection follows it.
        val week = CalendarPresentation(CalendarMode.WEEK, sunday).shift(-1)
        assertEquals(LocalDate.of(2026, 9, 27), week.anchor)
        assertEquals(LocalDate.of(2026, 9, 27), week.selectedDate)
        assertEquals(LocalDate.of(2026, 9, 21)..LocalDate.of(2026, 9, 27), week.visibleRange)

        // Thirty-one January plus one month clamps to 28 February 2026, while the selection stays
        // on 31 January because a month shift leaves it unchanged.
        val month = CalendarPresentation(CalendarMode.MONTH, LocalDate.of(2026, 1, 31)).shift(1)
        assertEquals(LocalDate.of(2026, 2, 28), month.anchor)
        assertEquals(LocalDate.of(2026, 1, 31), month.selectedDate)
        assertEquals(LocalDate.of(2026, 2, 1)..LocalDate.of(2026, 2, 28), month.visibleRange)

        val year = CalendarPresentation(CalendarMode.YEAR, sunday).shift(2)
        // Two years forward from 2026 shows the whole of 2028.
        assertEquals(LocalDate.of(2028, 1, 1)..LocalDate.of(2028, 12, 31), year.visibleRange)
    }

    @Test
    fun pickingADateDrillsFromYearToMonthToWeek() {
        val picked = LocalDate.of(2026, 3, 1)
        // Picking in year mode opens month mode with the picked date as both anchor and selection.
        val month = CalendarPresentation(CalendarMode.YEAR, sunday).selectDate(picked)
        assertEquals(CalendarPresentation(CalendarMode.MONTH, picked, picked), month)
        val week = month.selectDate(LocalDate.of(2026, 3, 11))
        assertEquals(CalendarMode.WEEK, week.mode)
        // 11 March 2026 is a Wednesday, so its week runs from Monday 9 to Sunday 15 March.
        assertEquals(LocalDate.of(2026, 3, 9)..LocalDate.of(2026, 3, 15), week.visibleRange)
        // In week mode only the selection moves; a new mode selects the anchor again.
        val selected = week.selectDate(LocalDate.of(2026, 3, 13))
        assertEquals(LocalDate.of(2026, 3, 11), selected.anchor)
        assertEquals(LocalDate.of(2026, 3, 13), selected.selectedDate)
        assertEquals(LocalDate.of(2026, 3, 11), selected.selectMode(CalendarMode.MONTH).selectedDate)
    }
}
