/*
 * Helpers that turn bench read models into display values and treat any availability other than
 * "AVAILABLE" as missing.
 */
package com.renrerel.aigym.feature.history.ui

import com.renrerel.aigym.feature.history.BenchMetricRead
import com.renrerel.aigym.feature.history.BenchRepRead

import java.util.Locale

/**
 * Null unless a value exists and is marked available.
 */
internal fun BenchMetricRead.availableValue(): Float? =
    value?.takeIf { availability == "AVAILABLE" }?.toFloat()

internal fun BenchRepRead.phaseAvailable(segment: String): Boolean =
    segmentVelocities.firstOrNull { it.segment == segment }?.availability == "AVAILABLE"

/**
 * Locale.US always gives a dot separator, so 1.234f with 2 decimals gives 1.23.
 */
internal fun decimalText(value: Float, decimals: Int): String =
    String.format(Locale.US, "%.${decimals}f", value)

internal fun findingsRepNumbers(reps: List<Int>): String = reps.joinToString(", ")
