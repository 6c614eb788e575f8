/*
 * One chart point: its time, its estimate in kilograms and its x-axis label.
 */
package com.renrerel.aigym.feature.progress.presentation

import java.time.ZonedDateTime

internal data class ProgressPoint(
    val at: ZonedDateTime,
    val estimateKg: Double,
    val xLabel: String,
)
