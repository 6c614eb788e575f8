/*
 * Formats workout history for Russian-language display, covering dates, weights, set totals,
 * velocity and status. Rounding is HALF_UP, and missing or unparseable input yields a fallback
 * text or null.
 */
package com.renrerel.aigym.feature.history.ui

import com.renrerel.aigym.feature.history.ExerciseSummaryRead
import com.renrerel.aigym.feature.history.HistorySetRead

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal val HistoryRussianLocale = Locale("ru", "RU")

/**
 * Null or unparseable offset timestamps yield fallback, and valid ones are shifted into the system
 * zone before formatting.
 */
internal fun historyDate(value: String?, pattern: String, fallback: String): String =
    value?.runCatching {
        OffsetDateTime.parse(this)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern(pattern, HistoryRussianLocale))
    }?.getOrElse { fallback } ?: fallback

/**
 * Rounds to one decimal, then strips zeros, so 72.45 gives 72.5 and 80.00 gives 80.
 */
internal fun kg(value: BigDecimal): String =
    value.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

internal fun historySummary(exercises: List<ExerciseSummaryRead>): String {
    val sets = exercises.sumOf { it.setCount }
    val tonnage = exercises.fold(BigDecimal.ZERO) { acc, exercise -> acc + exercise.tonnageKg }
    return "$sets подх. · ${kg(tonnage)} кг"
}

internal fun velocityText(set: HistorySetRead): String {
    // The comma replaces the dot, so 0.456 becomes 0,46, and a missing best velocity returns the
    // unmeasured text at once.
    val velocity = set.bestVelocityMps?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()?.replace('.', ',')
        ?: return "скорость не измерена"
    val loss = set.velocityLossPct?.setScale(0, RoundingMode.HALF_UP)?.toPlainString()
    return if (loss == null) {
        "лучший: $velocity м/с"
    } else {
        "лучший: $velocity м/с · потеря: $loss %"
    }
}

/**
 * Unknown statuses map to null.
 */
internal fun setStatus(status: String): String? = when (status) {
    "GOOD" -> "Принят"
    "ACCEPTABLE" -> "Допустимый"
    "BAD" -> "Требует внимания"
    else -> null
}
