/*
 * Chooses whether progress is shown for one week, one month or one year.
 */
package com.renrerel.aigym.feature.progress.presentation

internal enum class ProgressPeriod {
    WEEK,
    MONTH,
    YEAR,
}
