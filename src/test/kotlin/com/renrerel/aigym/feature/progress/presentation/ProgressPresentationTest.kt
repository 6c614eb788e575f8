/*
 * Unit tests for progressPresentation and shiftProgressAnchor with a fixed anchor of 15 March
 * 2026, 12:00 UTC, and Monday as the first day of the week. The estimates differ only in timestamp
 * and kg, which is passed as both the raw and the display value. The tests check which estimates
 * fall into a period, their order and labels, the average and the chart bounds, including an empty
 * period, and how the anchor moves.
 */
package com.renrerel.aigym.feature.progress.presentation

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressPresentationTest {
    private val anchor = ZonedDateTime.of(2026, 3, 15, 12, 0, 0, 0, ZoneOffset.UTC)

    private fun estimate(at: String, kg: String) = SoloVbtStrengthEstimateRead(
        "11111111-1111-4111-8111-111111111111", "22222222-2222-4222-8222-222222222222", 3,
        BigDecimal("90"), BigDecimal(kg), BigDecimal(kg), "STANDARD", "v1", true, at,
    )

    private fun present(period: ProgressPeriod, vararg estimates: SoloVbtStrengthEstimateRead) =
        progressPresentation(estimates.toList(), period, anchor, firstDayOfWeek = DayOfWeek.MONDAY)

    @Test
    fun monthChartTakesOnlyItsOwnEstimatesInTimeOrder() {
        val month = present(
            ProgressPeriod.MONTH,
            estimate("2026-03-20T08:00:00Z", "85"),
            estimate("2026-03-01T00:00:00Z", "80"),
            // The first instant of the next month belongs to April only.
            estimate("2026-04-01T00:00:00Z", "120"),
            estimate("2026-02-28T23:59:59Z", "60"),
        )
        assertEquals("март, 2026", month.title)
        // The points come out in time order although they went in unordered, and each is labelled
        // with its day of month; 28 February and 1 April are left out.
        assertEquals(listOf("1" to 80.0, "20" to 85.0), month.chart.points.map { it.xLabel to it.estimateKg })
        // The average is (80 + 85) / 2 = 82.5.
        assertEquals("82.5 кг", month.averageKg)
        // At least 2.5 kg of headroom around the data.
        assertEquals(77.5, month.chart.lowerBound, 1e-9)
        assertEquals(87.5, month.chart.upperBound, 1e-9)
    }

    @Test
    fun weekAndYearPeriodsAndTheirMoves() {
        // The week of the anchor runs from Monday 9 to Sunday 15 March; the 16 March estimate
        // falls on the next Monday, which leaves one point, labelled П.
        val week = present(ProgressPeriod.WEEK, estimate("2026-03-09T10:00:00Z", "80"), estimate("2026-03-16T00:00:00Z", "90"))
        assertEquals("9 марта – 15 марта", week.title)
        assertEquals(listOf("П"), week.chart.points.map { it.xLabel })

        val year = present(ProgressPeriod.YEAR)
        assertEquals("2026", year.title)
        assertEquals("—", year.averageKg)
        // With no estimates, the bounds default to 0..1 and the average shows a dash.
        assertEquals(0.0 to 1.0, year.chart.lowerBound to year.chart.upperBound)

        assertEquals(anchor.minusWeeks(1), shiftProgressAnchor(ProgressPeriod.WEEK, anchor, -1))
        // A month back from 31 March lands on 28 February and keeps the time of day.
        assertEquals(ZonedDateTime.of(2026, 2, 28, 12, 0, 0, 0, ZoneOffset.UTC),
            shiftProgressAnchor(ProgressPeriod.MONTH, anchor.withDayOfMonth(31), -1))
        assertEquals(anchor.plusYears(1), shiftProgressAnchor(ProgressPeriod.YEAR, anchor, 1))
    }
}
