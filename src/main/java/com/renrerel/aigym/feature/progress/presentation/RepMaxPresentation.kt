/*
 * Formats BigDecimal values as text using Russian-locale number symbols with digit grouping,
 * trimming trailing fraction zeros; the estimate and default variants differ only in how many
 * fraction digits they keep.
 */
package com.renrerel.aigym.feature.progress.presentation

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal fun BigDecimal.repMaxEstimateText(): String = repMaxNumberText(maximumFractionDigits = 1)

internal fun BigDecimal.repMaxDefaultText(): String = repMaxNumberText(maximumFractionDigits = 6)

private fun BigDecimal.repMaxNumberText(maximumFractionDigits: Int): String {
    val format = DecimalFormat("#,##0", DecimalFormatSymbols(Locale("ru", "RU")))
    format.isGroupingUsed = true
    format.minimumFractionDigits = 0
    format.maximumFractionDigits = maximumFractionDigits
    // Ties round to the even digit: with one fraction digit, 1.25 becomes 1,2 and 1.35 becomes
    // 1,4, while 100 prints without a fraction.
    format.roundingMode = RoundingMode.HALF_EVEN
    return format.format(this)
}
