/*
 * Builds the strength-progress screen model for the week, month or year that contains an anchor
 * time. progressInterval fixes the bounds of that period. progressPresentation keeps the estimates
 * whose parsed timestamp falls inside those bounds and sorts them. It then derives chart points,
 * padded y-bounds, an average text and a title, using the private formatters. shiftProgressAnchor
 * moves the anchor by whole periods, so a caller pages through periods by shifting the anchor and
 * then rebuilding.
 */
@file:JvmName("ProgressPresentationKt")

package com.renrerel.aigym.feature.progress.presentation

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.math.max

/**
 * The default firstDayOfWeek comes from the device's default locale, not from the locale argument.
 */
internal fun progressPresentation(
    estimates: List<SoloVbtStrengthEstimateRead>,
    period: ProgressPeriod,
    anchor: ZonedDateTime,
    locale: Locale = Locale.forLanguageTag("ru-RU"),
    firstDayOfWeek: DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
): ProgressPresentation {
    val interval = progressInterval(period, anchor, firstDayOfWeek)
    // Records whose createdAt cannot be parsed are dropped. The rest are moved into the anchor's
    // zone and kept when start <= at < end.
    val selected = estimates
        .mapNotNull { read -> runCatching { ZonedDateTime.parse(read.createdAt) to read }.getOrNull() }
        .map { (at, read) -> at.withZoneSameInstant(anchor.zone) to read }
        .filter { (at, _) -> !at.isBefore(interval.start) && at.isBefore(interval.endInclusive) }
        .sortedBy { (at, _) -> at.toInstant() }
    val values = selected.map { (_, read) -> read.estimateDisplayKg }
    val chart = if (values.isEmpty()) {
        // With no data the chart has no points and a fixed 0 to 1 range.
        ProgressChart(emptyList(), 0.0, 1.0)
    } else {
        // Example: values 100 and 110 give padding max(1.5, 2.5) = 2.5, so the bounds are 97.5 to
        // 112.5. The lower bound is never below zero.
        val min = values.min().toDouble()
        val max = values.max().toDouble()
        // At least 2.5 kg of headroom above and below the data range.
        val padding = max((max - min) * 0.15, 2.5)
        ProgressChart(
            points = selected.map { (at, read) ->
                ProgressPoint(
                    at = at,
                    estimateKg = read.estimateDisplayKg.toDouble(),
                    xLabel = progressLabel(period, at, locale),
                )
            },
            lowerBound = max(0.0, min - padding),
            upperBound = max + padding,
        )
    }
    val average = if (values.isEmpty()) {
        "—"
    } else {
        // The mean is rounded half-even to one decimal and trailing zeros are stripped. For
        // example, 100, 101 and 102.5 give 303.5 / 3, which becomes 101.2, and an exact 100.0
        // prints as 100.
        values.fold(BigDecimal.ZERO, BigDecimal::add)
            .divide(values.size.toBigDecimal(), 1, RoundingMode.HALF_EVEN)
            .stripTrailingZeros()
            .toPlainString() + " кг"
    }
    return ProgressPresentation(
        period = period,
        anchor = anchor,
        title = progressTitle(period, interval, locale),
        averageKg = average,
        chart = chart,
    )
}

/**
 * Start is local midnight, in the anchor's zone, on the first day of the period. For WEEK that day
 * is the latest firstDayOfWeek on or before the anchor's date, so a Wednesday anchor with a Monday
 * week start gives that week's Monday.
 */
internal fun progressInterval(
    period: ProgressPeriod,
    anchor: ZonedDateTime,
    firstDayOfWeek: DayOfWeek,
): ProgressInterval {
    val start = when (period) {
        ProgressPeriod.WEEK -> anchor.toLocalDate()
            .with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
            .atStartOfDay(anchor.zone)
        ProgressPeriod.MONTH -> anchor.withDayOfMonth(1).toLocalDate().atStartOfDay(anchor.zone)
        ProgressPeriod.YEAR -> anchor.withDayOfYear(1).toLocalDate().atStartOfDay(anchor.zone)
    }
    // End is one period after start, which is the first midnight of the next period.
    val end = when (period) {
        ProgressPeriod.WEEK -> start.plusWeeks(1)
        ProgressPeriod.MONTH -> start.plusMonths(1)
        ProgressPeriod.YEAR -> start.plusYears(1)
    }
    return ProgressInterval(start, end)
}

/**
 * java.time clamps the day of month, so Jan 31 plus one month lands on the last day of February,
 * still inside the target month as progressInterval requires.
 */
internal fun shiftProgressAnchor(
    period: ProgressPeriod,
    anchor: ZonedDateTime,
    amount: Long,
): ZonedDateTime = when (period) {
    ProgressPeriod.WEEK -> anchor.plusWeeks(amount)
    ProgressPeriod.MONTH -> anchor.plusMonths(amount)
    ProgressPeriod.YEAR -> anchor.plusYears(amount)
}

private fun progressTitle(
    period: ProgressPeriod,
    interval: ProgressInterval,
    locale: Locale,
): String = when (period) {
    ProgressPeriod.WEEK -> {
        val first = interval.start.format(DateTimeFormatter.ofPattern("d MMMM", locale))
        // Stepping one second back from the exclusive end gives the last day of the week.
        val last = interval.endInclusive.minusSeconds(1)
            .format(DateTimeFormatter.ofPattern("d MMMM", locale))
        "$first – $last"
    }
    ProgressPeriod.MONTH -> interval.start.format(DateTimeFormatter.ofPattern("LLLL, yyyy", locale))
    ProgressPeriod.YEAR -> interval.start.format(DateTimeFormatter.ofPattern("yyyy", locale))
}

private fun progressLabel(
    period: ProgressPeriod,
    at: ZonedDateTime,
    locale: Locale,
): String = when (period) {
    // For Russian, a fixed list of one-letter labels is indexed Monday-first by the ISO day value
    // 1..7. Other locales use the narrow day-name pattern.
    ProgressPeriod.WEEK -> if (locale.language == "ru") {
        listOf("П", "В", "С", "Ч", "П", "С", "В")[at.dayOfWeek.value - 1]
    } else {
        at.format(DateTimeFormatter.ofPattern("EEEEE", locale))
    }
    ProgressPeriod.MONTH -> at.format(DateTimeFormatter.ofPattern("d", locale))
    // YEAR points are labelled with the short month name, and MONTH points with the day of month.
    ProgressPeriod.YEAR -> at.format(DateTimeFormatter.ofPattern("LLL", locale))
}
