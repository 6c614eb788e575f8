package com.renrerel.aigym.feature.calendar.ui

import java.time.LocalDate

/** Click handler of a day cell: reports the cell's date to [select]. */
internal class DaySelectClick(
    private val select: (LocalDate) -> Unit,
    private val date: LocalDate,
) : () -> Unit {
    /**
     * Uses the date captured at construction, so each cell reports its own date.
     */
    override fun invoke() {
        select(date)
    }
}
