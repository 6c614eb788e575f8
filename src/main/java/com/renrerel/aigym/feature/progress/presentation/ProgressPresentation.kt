/*
 * The finished screen model for one period: the period, its anchor time, a title, an average text
 * and the chart.
 */
package com.renrerel.aigym.feature.progress.presentation

import java.time.ZonedDateTime

internal data class ProgressPresentation(
    val period: ProgressPeriod,
    val anchor: ZonedDateTime,
    val title: String,
    val averageKg: String,
    val chart: ProgressChart,
)
